/*
 * Fills the Radio257250 track-info fields from the AudioItem's title and description only, sets
 * artist, album, year and shoutcast to empty strings, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class RadioShowTrackInfoRunnable implements Runnable {
	final Radio257250 radio;
	final AudioItem item;

	RadioShowTrackInfoRunnable(Radio257250 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio257250.access$5200(radio);
		Radio257250.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257250.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
