/*
 * Shows the same track-info display as the TrackInfoCallback, but with artist, album and year
 * always blank; here the dialog is prepared before the fields are set, not after the refresh.
 */
package com.mivorio.dev661033.app964542;

final class Radio257267$17 implements Runnable {
	final Radio257267 radio;
	final AudioItem item;
	Radio257267$17(Radio257267 f, AudioItem audioItem) { radio = f; item = audioItem; }
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
    	radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
