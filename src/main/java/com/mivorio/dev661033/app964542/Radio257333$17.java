/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing the other
 * track fields. Unlike Radio257333$16, it calls access$5400 before the fields are filled.
 */
package com.mivorio.dev661033.app964542;

final class Radio257333$17 implements Runnable {
	Radio257333$17(Radio257333 rd, AudioItem ai) {
		radio = rd;
		item = ai;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Radio257333.access$5200(radio);
		Radio257333.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio257333.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio257333 radio;
	final AudioItem item;
}
