/*
 * Removes dialog 3 and resets the radio's track-info state. It then fills the title and
 * description from the item and the artist, album and year from the result, left empty when the
 * result is null. The Shoutcast field is always cleared, and dialog 2 is shown.
 */
package com.mivorio.dev661033.app964542;

final class Radio257298$16 implements TrackInfoCallback {
	final Radio257298 radio;
	final AudioItem item;

	Radio257298$16(Radio257298 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio257298.clearTrackInfoState(radio);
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
		Radio257298.swipeUpdateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio257298.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
