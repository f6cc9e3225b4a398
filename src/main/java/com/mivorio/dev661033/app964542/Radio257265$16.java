/*
 * Fills Radio257265's track-info fields from a TrackInfo result and the bound AudioItem, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257265$16 implements TrackInfoCallback {
   final Radio257265 radio;
   final AudioItem item;

   Radio257265$16(Radio257265 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      Radio257265.access$5200(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year set to empty strings.
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // The shoutcast field is always cleared, and the description always comes from the item.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio257265.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio257265.access$5400(this.radio);
      this.radio.showDialog(2);
   }
}
