/*
 * Track-info callback that removes dialog 3, fills the radio's track-info fields from the captured
 * item and the loaded info, then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257297$16 implements TrackInfoCallback {
    final Radio257297 radio;
    final AudioItem item;

	Radio257297$16(Radio257297 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio257297.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings so values from an earlier track are not shown.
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
        Radio257297.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio257297.access$5400(radio);
        radio.showDialog(2);
    }
}
