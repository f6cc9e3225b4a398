/*
 * Same sequence as the track info callback when no track info is available: removes dialog 3,
 * blanks the artist, album and year, uses the item's title and description, and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257318$17 implements Runnable {
	final Radio257318 radio;
	final AudioItem item;

	Radio257318$17(Radio257318 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.setShowTrackInfoMenu();
		radio.refreshOptionsMenu();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showAlbumArtIfAvailable();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
