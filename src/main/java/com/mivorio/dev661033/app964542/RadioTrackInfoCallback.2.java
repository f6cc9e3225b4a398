/*
 * Fills the radio's track fields from the item and the fetched TrackInfo, then shows dialog 2,
 * after removing dialog 3 and calling access$5200.
 */
package com.mivorio.dev661033.app964542;

final class RadioTrackInfoCallback implements TrackInfoCallback {
    final Radio257275 radio;
    final AudioItem item;

    RadioTrackInfoCallback(Radio257275 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio257275.access$5200(this.radio);
        this.radio.trackTitle = this.item.title;
        // When trackInfo is null, artist, album and year are set blank rather than left at earlier
        // values. The Shoutcast field is always blanked.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        // showingTrackInfo is set only after access$5000 has run on the new fields, and before
        // access$5400 and the dialog.
        Radio257275.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio257275.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
