/*
 * Runnable built with a Radio257283 station and an AudioItem. When run, it closes dialog 3, drops
 * the station's pending track-info request and opens dialog 2 filled from the item alone.
 */
package com.mivorio.dev661033.app964542;

final class AssetFailureRunnable implements Runnable {
   final Radio257283 radio;
   final AudioItem item;


   AssetFailureRunnable(Radio257283 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the same dialog as a null track-info result: only the item's title and description,
      // with the other fields cleared.
      this.radio.removeDialog(3);
      // Both request fields are cleared before the dialog opens, so the station no longer holds
      // the finished request.
      this.radio.infoTask = null;
      this.radio.pendingItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The dialog starts scrolled to the top rather than where an earlier track left it.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
