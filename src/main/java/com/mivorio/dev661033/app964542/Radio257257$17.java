/*
 * Runnable that opens track-info dialog 2 for one AudioItem without any lookup data. It closes
 * dialog 3, blanks the artist, album, year and shoutcast fields, and fills the title and
 * description from the item.
 */
package com.mivorio.dev661033.app964542;

final class Radio257257$17
implements Runnable {
    final AudioItem val$finalItem;
    final Radio257257 this$0;

    Radio257257$17(Radio257257 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$finalItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio257257.access$5200(this.this$0);
        // access$5400 runs here before the fields are set, whereas the TrackInfo callback runs it
        // after them, just before showDialog.
        Radio257257.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$finalItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$finalItem.description;
        Radio257257.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
