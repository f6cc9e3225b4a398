/*
 * Fills the activity's track info fields for one audio item once track info arrives, then
 * refreshes the views, prepares the dialog and shows it.
 */
package com.mivorio.dev661033.app964542;

/* compiled from: Radio257289 */
final class Radio257289$16 implements TrackInfoCallback {
    final /* synthetic */ Radio257289 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio257289$16(Radio257289 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, and the old fields are cleared before new
        // ones are set.
        this.this$0.removeDialog(3);
        Radio257289.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still shows the dialog, with artist, album and year left blank, so callers
        // need not handle missing info.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio257289.updateTrackInfoViews(this.this$0);
        this.this$0.trackInfoShowing = true;
        Radio257289.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
