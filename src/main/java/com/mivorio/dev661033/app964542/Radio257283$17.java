package com.mivorio.dev661033.app964542;

final class Radio257283$17 implements Runnable {
   final Radio257283 radio;
   final AudioItem item;


   Radio257283$17(Radio257283 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the same dialog as a null track-info result: only the item's title and description,
      // with the other fields cleared.
      this.radio.removeDialog(3);
      Radio257283.access$5200(this.radio);
      Radio257283.access$5400(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio257283.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
