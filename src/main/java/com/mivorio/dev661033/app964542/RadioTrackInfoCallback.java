/*
 * Like the runnable version, but takes artist, album and year from the TrackInfo, falling back to
 * empty strings when it is null, and calls access$5400 only after the fields are set.
 */
package com.mivorio.dev661033.app964542;

final class RadioTrackInfoCallback implements TrackInfoCallback {
	final Radio257250 radio;
	final AudioItem item;

	RadioTrackInfoCallback(Radio257250 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio257250.access$5200(radio);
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
		Radio257250.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio257250.access$5400(radio);
		radio.showDialog(2);
	}
}
