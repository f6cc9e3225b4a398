/*
 * Shows dialog 2 with only the item's title and description, blanking the other track fields after
 * removing dialog 3.
 */
package com.mivorio.dev661033.app964542;

// Inner class Radio257245$17.
final class Radio257245$17 implements Runnable {

    final Radio257245 radio;
    final AudioItem item;
    
    Radio257245$17(Radio257245 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.removeCurrentDialog();
        // Unlike the track-info callback, the visibility update here runs before showingTrackInfo
        // is set to true.
        radio.updateDialogVisibility();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
