/*
 * Runnable that removes dialog 3 and shows dialog 2 with track info built only from the item:
 * title and description come from it, while artist, album, year and the Shoutcast field are
 * cleared.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoFallbackTask implements Runnable {
	final Radio257273 radio;
	final AudioItem item;

	TrackInfoFallbackTask(Radio257273 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio257273.access$5200(radio);

		Radio257273.access$5400(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio257273.access$5000(radio);

		// showingTrackInfo is set before showDialog(2), so it is already true when the dialog
		// opens.
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
