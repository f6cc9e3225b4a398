/*
 * Track-info callback bound to one AudioItem. It closes dialog 3, fills the activity's trackInfo
 * fields from the item and the TrackInfo result, sets showingTrackInfo and then opens dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257257$16
implements TrackInfoCallback {
    final AudioItem val$finalItem;
    final Radio257257 this$0;

    Radio257257$16(Radio257257 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$finalItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio257257.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$finalItem.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$finalItem.description;
        Radio257257.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio257257.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
