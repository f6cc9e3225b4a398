package com.mivorio.dev661033.app964542;

final class Radio257262$17 implements Runnable
{
    final /* synthetic */ Radio257262 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio257262$17(final Radio257262 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description, with artist, album, year and shoutcast
        // blanked. Here prepareTrackInfoDialog runs before the fields are filled.
        this.this$0.removeDialog(3);
        Radio257262.clearTrackInfo(this.this$0);
        Radio257262.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio257262.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
