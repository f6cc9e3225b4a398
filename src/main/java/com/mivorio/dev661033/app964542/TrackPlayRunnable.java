/*
 * Shows dialog 2 with details from item alone: dismisses dialog 3, blanks the artist, album, year
 * and Shoutcast fields, and copies the item's title and description.
 */
package com.mivorio.dev661033.app964542;

final class TrackPlayRunnable implements Runnable {
	final /*synthetic*/ Radio257244 radio;
	final /*synthetic*/ AudioItem item;

	TrackPlayRunnable(Radio257244 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.populateTrackInfoFields();
		radio.unregisterPlayListView();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
