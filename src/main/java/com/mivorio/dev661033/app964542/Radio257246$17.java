/*
 * Shows dialog 2 for an item with no lookup result, so artist, album, year and shoutcast are
 * always blank. Unlike the callback in Radio257246$16, access$5400 runs here before the fields are
 * filled, not just before showDialog.
 */
package com.mivorio.dev661033.app964542;

// shows the track info dialog with only the item's title and description
final class Radio257246$17 implements Runnable {
    
    final Radio257246 radio;
    final AudioItem item;
    
    Radio257246$17(Radio257246 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio257246.access$5200(radio);
        Radio257246.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257246.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
