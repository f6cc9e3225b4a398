/*
 * Track info callback that fills the Radio257332 track info fields from the AudioItem's title and
 * description and from the received TrackInfo, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257332$16 implements TrackInfoCallback {
	final Radio257332 radio;
	final AudioItem item;

	Radio257332$16(final Radio257332 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;

		return;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		Radio257332.access$5200(radio);	

		radio.trackInfoTitle = item.title;

		// A null info blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (info == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257332.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio257332.access$5400(radio);
		radio.showDialog(2);

		return;
	}
}
