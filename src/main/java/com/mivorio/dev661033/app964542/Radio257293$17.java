/*
 * Runnable that opens the track-info dialog with only the item's title and description, setting
 * artist, album, year and shoutcast fields to empty strings.
 */
package com.mivorio.dev661033.app964542;

final class Radio257293$17 implements Runnable {

    Radio257293$17(Radio257293 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    final Radio257293 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideProgressDialog();
        // Unlike the track-info callback, this refreshes the options menu before showingTrackInfo
        // is set to true.
        radio.updateOptionsMenu();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.cancelStreamInfoTask();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
