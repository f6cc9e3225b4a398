/*
 * Once track data finishes loading, closes the progress dialog and fills the radio screen's
 * track-info fields before opening the track-info dialog. Title and description always come from
 * the audio item; with no data, artist, album and year become empty strings.
 */
package com.mivorio.dev661033.app964542;

final class Radio257323$16 implements TrackInfoCallback {
final Radio257323 radio;
final AudioItem    item;

Radio257323$16(Radio257323 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
}

@Override
public final void onDataLoaded(TrackInfo trackInfo) {
	radio.removeDialog(3); // track info progress dialog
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
	radio.updateTrackInfoDisplay();
	radio.showingTrackInfo = true;
	radio.prepareTrackInfoDialog();
	radio.showDialog(2); // track info dialog
}
}
