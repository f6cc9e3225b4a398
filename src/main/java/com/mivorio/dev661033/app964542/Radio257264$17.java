/*
 * Runnable that shows the track info dialog from the item alone: title and description come from
 * the item, and the other fields are set to empty strings before dialog 2 is shown.
 */
package com.mivorio.dev661033.app964542;

final class Radio257264$17 implements Runnable {
	final Radio257264 radio;
	final AudioItem item;

	Radio257264$17 (Radio257264 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio257264.access$5200(radio);
		Radio257264.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257264.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
