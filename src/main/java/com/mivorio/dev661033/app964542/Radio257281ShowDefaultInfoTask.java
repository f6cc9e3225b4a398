/*
 * Fills the activity's track info fields from the audio item alone and leaves artist, album, year
 * and shoutcast blank. It then closes dialog 3 and the other pending dialogs and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257281ShowDefaultInfoTask
implements Runnable {

	Radio257281ShowDefaultInfoTask(Radio257281 radio, AudioItem item) { 
		this.radio = radio; 
		this.item = item; 
	}
	@Override
	public final void run() { 
		final Radio257281 radio = this.radio; 
		final AudioItem item = this.item;
		radio.removeDialog(3);
		radio.dismissPendingDialogs();
		radio.postTrackInfoDismissTask();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setFavoriteMenuFromView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	final AudioItem item; 
	final Radio257281 radio; 
}
