/*
 * Removes dialog 3, then fills the radio's track fields from the looked-up result. The title and
 * description always come from the AudioItem. The artist, album and year come from the TrackInfo
 * when it is present, and the shoutcast field is always blank. After the views are updated and the
 * dialog is prepared, dialog 2 is shown.
 */
package com.mivorio.dev661033.app964542;

/** invoked when track info has been looked up */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

     private final Radio257248 radio;
     private final AudioItem item;

     TrackInfoLoadedCallback(Radio257248 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
     }

     @Override
     public final void onTrackInfo(TrackInfo _trackInfo) {
          radio.removeDialog(3);
          Radio257248.resetTrackInfo(radio);
          radio.trackTitle = item.title;
          final TrackInfo trackInfo = _trackInfo;
          // A null result gives empty artist, album and year, the same fields
          // TrackInfoFallbackRunnable leaves blank.
          if(trackInfo != null) {
               radio.trackArtist = trackInfo.artist;
               radio.trackAlbum = trackInfo.album;
               radio.trackYear = trackInfo.year;
          }
          else {
               radio.trackArtist = "";
               radio.trackAlbum = "";
               radio.trackYear = "";
          }
          radio.trackShoutcast = "";
          radio.trackDescription = item.description;
          Radio257248.updateTrackViews(radio);
          radio.showingTrackInfo = true;
          // Here the dialog is prepared after the fields are filled and the views updated, whereas
          // TrackInfoFallbackRunnable prepares it before filling them.
          Radio257248.prepareTrackDialog(radio);
          radio.showDialog(2);
     }
}
