/*
 * Fills a Radio257256 instance's track fields once track info for an AudioItem arrives, then shows
 * dialog 2 after dismissing dialog 3 and the progress indicator.
 */
package com.mivorio.dev661033.app964542;

final class Radio257256$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio257256 radio;

    Radio257256$16(Radio257256 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio257256.hideTrackProgress(this.radio);
        this.radio.trackTitle = this.item.title;
        // A null info blanks artist, album and year instead of keeping values from an earlier
        // track; the comment field is cleared in both cases.
        if (info != null) {
            this.radio.trackArtist = info.artist;
            this.radio.trackAlbum = info.album;
            this.radio.trackYear = info.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }

        this.radio.trackComment = "";
        this.radio.trackLocation = this.item.location;
        Radio257256.refreshTrackView(this.radio);
        this.radio.showingTrackInfo = true;
        Radio257256.prepareDialog(this.radio);
        this.radio.showDialog(2);
    }
}
