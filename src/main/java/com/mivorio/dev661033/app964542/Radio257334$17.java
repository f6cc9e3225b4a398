/*
 * Shows dialog 2 with only the item's title and description, blanking the artist, album, year and
 * shoutcast fields. Before that it removes dialog 3 and restarts the track info reset.
 */
package com.mivorio.dev661033.app964542;

final class Radio257334$17 implements Runnable {
    final Radio257334 radio;
    final AudioItem item;
Radio257334$17(Radio257334 radio, AudioItem item) {
        this.radio=radio;
        this.item   = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoReset();
        radio.updateTrackInfoViews();
        radio.trackInfoTitle       = item.title;
        radio.trackInfoArtist      = "";
        radio.trackInfoAlbum       = "";
        radio.trackInfoYear        = "";
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        radio.scheduleTrackInfoReset();
        radio.showingTrackInfo     = true;
        radio.showDialog(2);
    }
}
