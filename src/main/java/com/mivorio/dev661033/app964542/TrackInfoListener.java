/*
 * Handles fetched track info for item: dismisses dialog 3, fills radio's track-info fields from
 * trackInfo (or with blanks when it is null), then shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoListener implements TrackInfoCallback {
	final /*synthetic*/ Radio257244 radio;
	final /*synthetic*/ AudioItem item;

	TrackInfoListener(Radio257244 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.populateTrackInfoFields();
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
		// The Shoutcast field is blanked in both cases, and the title and description always come
		// from the item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.unregisterPlayListView();
		radio.showDialog(2);
	}
}
