/*
 * Shows track details for one AudioItem without looked-up info. It removes dialog 3, sets the
 * title and description from the item, clears artist, album, year and shoutcast, then shows dialog
 * 2. Unlike Radio257278$16, access$5400 runs here before the fields are set.
 */
package com.mivorio.dev661033.app964542;

final class Radio257278$17 implements Runnable {
    /*synthetic*/ final com.mivorio.dev661033.app964542.Radio257278 this$0;

    final /* synthetic */ AudioItem val$item;

    Radio257278$17(final com.mivorio.dev661033.app964542.Radio257278 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio257278.access$5200(this.this$0);
        Radio257278.access$5400(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio257278.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
