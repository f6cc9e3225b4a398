/*
 * Runnable that opens the track-info dialog for one item with only its title and description, and
 * blank artist, album and year.
 */
package com.mivorio.dev661033.app964542;

final class Radio257270$17 implements Runnable {

	// reference to outer class
	final Radio257270 radio;
	// reference to item
	final AudioItem item;

	Radio257270$17(Radio257270 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio257270.access$5200(radio);
		// Unlike the TrackInfoCallback path, access$5400 runs here before the fields are filled
		// rather than after access$5000.
		Radio257270.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257270.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
