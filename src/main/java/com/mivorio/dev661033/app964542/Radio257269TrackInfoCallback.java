/*
 * Metadata listener for one item: on arrival it closes dialog 3, resets track-info loading, fills
 * and refreshes the radio's track-info fields, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257269TrackInfoCallback implements TrackMetadataListener {
	final Radio257269 radio;
	final AudioItem item;
	
	Radio257269TrackInfoCallback(Radio257269 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata ci) {
		radio.removeDialog(3);
		Radio257269.resetTrackInfoLoading(radio);

		radio.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with the title and description taken from
		// the item and empty artist, album and year.
		if (ci != null) {
			radio.trackInfoArtist = ci.artist;
			radio.trackInfoAlbum = ci.album;
			radio.trackInfoYear = ci.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio257269.refreshTrackInfoViews(radio);

		radio.showingTrackInfo = true;
		Radio257269.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
