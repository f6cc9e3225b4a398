/*
 * Shows dialog 2 with the item's own title and description and with artist, album, year and
 * Shoutcast blank, after removing dialog 3.
 */
package com.mivorio.dev661033.app964542;

final class RadioTrackLoadRunnable implements Runnable {
    final Radio257275 radio;
    final AudioItem item;

    RadioTrackLoadRunnable(Radio257275 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio257275.access$5200(this.radio);
        // Unlike RadioTrackInfoCallback, access$5400 runs here before the track fields are filled
        // and before showingTrackInfo is set.
        Radio257275.access$5400(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio257275.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
