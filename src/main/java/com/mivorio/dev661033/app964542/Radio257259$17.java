/*
 * Shows dialog 2 using only the item's title and description, after removing dialog 3 and clearing
 * artist, album, year and the Shoutcast text. Unlike the TrackInfoCallback path, access$5400 runs
 * here before the fields are set.
 */
package com.mivorio.dev661033.app964542;

final class Radio257259$17 implements Runnable {
    final Radio257259 radio;
    final AudioItem item;

    Radio257259$17(Radio257259 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio257259.access$5200(this.radio);
        Radio257259.access$5400(this.radio);
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        Radio257259.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

}
