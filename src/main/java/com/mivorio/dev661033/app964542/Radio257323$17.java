/*
 * Closes the progress dialog and opens the track-info dialog showing only the item's title and
 * description, with artist, album, year and Shoutcast fields set to empty strings.
 */
package com.mivorio.dev661033.app964542;

final class Radio257323$17 implements Runnable {
	final Radio257323 radio;
	final AudioItem item;

	Radio257323$17(Radio257323 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); // track info progress dialog
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2); // track info dialog
	}
}
