/*
 * Shows dialog 2 for one AudioItem with only its title and description after removing dialog 3,
 * emptying artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev661033.app964542;

final class Radio257260$17 implements Runnable {
	final Radio257260 radio;
	final AudioItem item;

	Radio257260$17(final Radio257260 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Unlike the TrackInfoCallback path, the dialog is prepared before its fields are filled.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
