package com.mivorio.dev661033.app964542;

final class Radio257283$16 implements TrackInfoCallback {
   final Radio257283 radio;
   final AudioItem item;


   Radio257283$16(Radio257283 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed first so it does not stay up behind dialog 2.
      this.radio.removeDialog(3);
      Radio257283.access$5200(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // With no track info, the fields are cleared so values from an earlier item are not shown.
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio257283.access$5000(this.radio);
      // Set before showDialog so the dialog sees the track info state.
      this.radio.showingTrackInfo = true;
      Radio257283.access$5400(this.radio);
      this.radio.showDialog(2);
   }
}
