/*
 * Opens track-info dialog 2 for a Radio257234 item when no fetched info exists. It first closes
 * dialog 3 and clears the activity's pending infoTask and trackInfoItem.
 */
package com.mivorio.dev661033.app964542;

final class Radio257234ShowInfoRunnable implements Runnable {
    final Radio257234 radio;
    final AudioItem item;

    Radio257234ShowInfoRunnable(Radio257234 radio, AudioItem item) {


        this.radio = radio;
        this.item = item;


    }

    @Override
    public final void run() {


        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        // Same result as a null track info: only the title and description come from the item, and
        // the rest are empty.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Each showing starts scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Set to true before showDialog is called, matching the track info callback.
        radio.showDialog(2);


    }
}
