/*
 * Callback that fills the activity's track info fields with the item's title and description and,
 * when trackInfo is null, empty artist, album and year, then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev661033.app964542;

/* Shows the track info dialog once the track info has arrived.
  */
final class Radio257264$16 implements TrackInfoCallback {
	final Radio257264 radio;
	final AudioItem item;

	Radio257264$16 (Radio257264 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio257264.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared on both paths, so no value from an earlier track stays in this field.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257264.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio257264.access$5400(radio);
		radio.showDialog(2);
	}
}
