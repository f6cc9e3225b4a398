/*
 * Runnable that removes dialog 3, then shows dialog 2 for the bound AudioItem using only its title
 * and description, with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev661033.app964542;

final class Radio257265$17 implements Runnable {
   final Radio257265 radio;
   final AudioItem item;

   Radio257265$17(Radio257265 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio257265.access$5200(this.radio);
      // access$5400 runs here before the fields are set. In Radio257265$16 it runs after
      // showingTrackInfo is set.
      Radio257265.access$5400(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio257265.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
