/*
 * Track info callback for one AudioItem. It removes dialog 3, then fills the Radio257278 track
 * fields: title and description come from the item, and artist, album and year come from
 * trackInfo, or are empty strings when trackInfo is null. The shoutcast text is always cleared,
 * and dialog 2 is shown last, after showingTrackInfo is set.
 */
package com.mivorio.dev661033.app964542;

final class Radio257278$16 implements TrackInfoCallback {
    /*synthetic*/ final Radio257278 this$0;

    final /* synthetic */ AudioItem val$item;

    Radio257278$16(final Radio257278 radio, final AudioItem val$item) {
        this.this$0 = radio;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio257278.access$5200(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio257278.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio257278.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
