package com.mivorio.dev661033.app964542;

final class MissingPathRunnable implements Runnable
{
    final /* synthetic */ Radio257262 this$0;
    final /* synthetic */ AudioItem val$item;

    MissingPathRunnable(final Radio257262 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description, with artist, album, year and shoutcast
        // blanked. Here the pending item is cleared before the fields are filled.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
