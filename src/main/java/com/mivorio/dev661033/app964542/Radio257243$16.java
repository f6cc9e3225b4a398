/*
 * Fills the radio's track-info fields when track info arrives, then shows dialog 2 in place of
 * dialog 3.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio257243 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio257243 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetCoverLoadingFields();
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blank and the
		// item's own title and description.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.createTrackInfoShareString();
		radio.showingTrackInfo = true;
		radio.hideLoading();
		radio.showDialog(2);
	}
}
