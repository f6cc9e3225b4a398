/*
 * Track-info callback for one AudioItem that removes dialog 3, fills the Radio257260 track-info
 * fields and shows dialog 2. Title and description come from the item, and artist, album and year
 * come from trackInfo or are emptied when it is null.
 */
package com.mivorio.dev661033.app964542;

final class Radio257260$16 implements TrackInfoCallback {
	final Radio257260 radio;
	final AudioItem item;

	Radio257260$16(final Radio257260 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Views are updated and showingTrackInfo is set before the dialog is prepared and shown.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
	
}
