/*
 * Callback that fills the radio activity's track-info fields for one audio item, then removes
 * dialog 3 and opens dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257270$16 implements TrackInfoCallback {

	// reference to outer class
	final Radio257270 radio;
	// reference to the audio item
	final AudioItem item;

	Radio257270$16(Radio257270 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio257270.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings so no values from an earlier item remain.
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
		Radio257270.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio257270.access$5400(radio);
		radio.showDialog(2);
	}

}
