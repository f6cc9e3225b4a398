/*
 * Fills Radio257267's track-info fields from a TrackInfo, or with empty strings when it is null.
 * Title and description come from the bound AudioItem. It then refreshes the views, removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257267$16 implements TrackInfoCallback {
	final Radio257267 radio;
	final AudioItem item;
	Radio257267$16(Radio257267 f, AudioItem audioItem) { radio = f; item = audioItem; }
	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
    	radio.trackInfoTitle = item.title;
    	if (track != null) {
    		radio.trackInfoArtist = track.artist;
    		radio.trackInfoAlbum = track.album;
    		radio.trackInfoYear = track.year;
    	} else {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.refreshTrackInfoViews();
    	radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
    	radio.showDialog(2);
	}
}
