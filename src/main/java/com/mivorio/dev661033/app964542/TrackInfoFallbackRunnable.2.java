/*
 * Runnable that removes dialog 3, resets and prepares the track display, then shows dialog 2 with
 * track fields taken only from the AudioItem.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoFallbackRunnable implements Runnable {

     private final Radio257248 radio;
     private final AudioItem item;

     TrackInfoFallbackRunnable(Radio257248 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
     }

     @Override
     public final void run() {
          radio.removeDialog(3);
          Radio257248.resetTrackInfo(radio);
          Radio257248.prepareTrackDialog(radio);
          // Only the title and description come from the item; artist, album, year and shoutcast
          // are set to empty strings before the views are updated.
          radio.trackTitle = item.title;
          radio.trackArtist = "";
          radio.trackAlbum = "";
          radio.trackYear = "";
          radio.trackShoutcast = "";
          radio.trackDescription = item.description;
          Radio257248.updateTrackViews(radio);
          radio.showingTrackInfo = true;
          radio.showDialog(2);
     }
}
