/*
 * Shows the track info dialog for one audio item with only its title and description filled,
 * leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev661033.app964542;

/* compiled from: Radio257289 */
final class Radio257289$17 implements Runnable {
    final /* synthetic */ Radio257289 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio257289$17(Radio257289 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio257289.clearTrackInfo(this.this$0);
        // Here the dialog is prepared before the fields are set, unlike the TrackInfoCallback
        // path, which prepares it after updating the views.
        Radio257289.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio257289.updateTrackInfoViews(this.this$0);
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
