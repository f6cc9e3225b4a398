/*
 * Shows dialog 2 for an AudioItem without looked-up track info: only title and location come from
 * the item, and every other field is blanked.
 */
package com.mivorio.dev661033.app964542;

final class Radio257256$17 implements Runnable {
    final AudioItem item;
    final Radio257256 radio;

    Radio257256$17(Radio257256 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio257256.hideTrackProgress(this.radio);
        // Unlike the track-info callback, prepareDialog runs here before the fields are set.
        Radio257256.prepareDialog(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackComment = "";
        this.radio.trackLocation = this.item.location;
        Radio257256.refreshTrackView(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
