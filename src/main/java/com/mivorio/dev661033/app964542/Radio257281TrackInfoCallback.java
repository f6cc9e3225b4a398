/*
 * Fills the activity's track info fields from the item and from the returned TrackInfo. It then
 * replaces dialog 3 with dialog 2 and posts the task that dismisses the track info.
 */
package com.mivorio.dev661033.app964542;

/**
 * Shows the track info dialog once the track info for an item is available.
 */
final class Radio257281TrackInfoCallback implements TrackInfoCallback {

	Radio257281TrackInfoCallback(
	Radio257281 radio,
	AudioItem item
	) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissPendingDialogs();
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blank and only the
		// item's title and description shown.
		if(trackInfo != null) { 
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else { 
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setFavoriteMenuFromView();
		radio.showingTrackInfo = true;
		radio.postTrackInfoDismissTask();
		radio.showDialog(2);
	}
	final AudioItem item;
	final Radio257281 radio;
}
