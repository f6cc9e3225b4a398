/*
 * Handles a track info result: removes dialog 3, fills the Radio257318 track fields from the item
 * and the TrackInfo, and then shows dialog 2. A null result blanks the artist, album and year.
 */
package com.mivorio.dev661033.app964542;

final class Radio257318$16 implements TrackInfoCallback {
	final Radio257318 radio;
	final AudioItem item;

	Radio257318$16(Radio257318 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.setShowTrackInfoMenu();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showAlbumArtIfAvailable();
		radio.showingTrackInfo = true;
		radio.refreshOptionsMenu();
		radio.showDialog(2);
	}
}
