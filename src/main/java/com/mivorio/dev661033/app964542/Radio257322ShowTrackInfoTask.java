/*
 * Runnable that resets Radio257322's track-info fields to the item's title and description, with
 * empty artist, album, year and shoutcast values, refreshes the views, sets showingTrackInfo, and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257322ShowTrackInfoTask implements Runnable {
    final Radio257322 radio;
    final AudioItem item;

    Radio257322ShowTrackInfoTask(Radio257322 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
