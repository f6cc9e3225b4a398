package com.mivorio.dev661033.app964542;

final class Radio257262$16 implements TrackInfoCallback
{
    final /* synthetic */ Radio257262 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio257262$16(final Radio257262 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Radio257262.clearTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year instead of keeping the values from the
        // previous track.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // The views are updated and showingTrackInfo is set before dialog 2 is shown.
        Radio257262.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio257262.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
