/*
 * Handles a finished track-info lookup: it removes dialog 3, fills the radio's track-info fields
 * and shows dialog 2. The title and description always come from the item and the Shoutcast field
 * is always cleared.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio257273 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio257273 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);

		Radio257273.access$5200(radio);

		radio.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings, the same as the fallback
		// task, so the dialog still opens.
		if (result != null)
		{
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio257273.access$5000(radio);

		radio.showingTrackInfo = true;

		// Unlike TrackInfoFallbackTask, this calls access$5400 after the fields are filled and
		// showingTrackInfo is set.
		Radio257273.access$5400(radio);

		radio.showDialog(2);
	}
}
