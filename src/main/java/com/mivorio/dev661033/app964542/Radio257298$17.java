/*
 * Shows dialog 2 with only the item's title and description, leaving every other track-info field
 * empty. Unlike the callback path, it calls prepareTrackInfoDialog before filling the fields.
 */
package com.mivorio.dev661033.app964542;

final class Radio257298$17 implements Runnable {
	final Radio257298 radio;
	final AudioItem item;

	Radio257298$17(Radio257298 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio257298.clearTrackInfoState(radio);
		Radio257298.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257298.swipeUpdateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
