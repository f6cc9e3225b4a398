/*
 * Runnable that removes dialog 3 and shows dialog 2 with track info taken only from the
 * AudioItem's title and description, blanking artist, album, year and the shoutcast field.
 */
package com.mivorio.dev661033.app964542;

final class Radio257332$17 implements Runnable {
	final Radio257332 radio;
	final AudioItem item;

	Radio257332$17(final Radio257332 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;

		return;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio257332.access$5200(radio);
		Radio257332.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257332.access$5000(radio);
		radio.showingTrackInfo = true;		
		radio.showDialog(2);

		return;
	}
}
