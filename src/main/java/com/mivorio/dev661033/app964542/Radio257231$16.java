/*
 * Takes looked-up track info for an audio item, copies the title and description from the item and
 * the artist, album and year from the info, then refreshes the media metadata and swaps dialog 3
 * for dialog 2.
 */
package com.mivorio.dev661033.app964542;

/**
 * Fills in the track info of an audio item and shows the track info dialog.
 */
final class Radio257231$16 implements TrackInfoCallback {
	final Radio257231 radio;
	final AudioItem item;

	Radio257231$16(Radio257231 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.stopLoadingTrackInfo();

		radio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateMediaMeta();
		radio.showingTrackInfo = true;
		radio.hidePlayControls();
		radio.showDialog(2);
	}
}
