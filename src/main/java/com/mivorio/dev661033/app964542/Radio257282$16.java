package com.mivorio.dev661033.app964542;

final class Radio257282$16 implements TrackInfoCallback {
    final Radio257282 owner;
    final AudioItem audioItem;

    Radio257282$16(final Radio257282 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.owner.removeDialog(3);
        Radio257282.access$5200(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null trackInfo leaves empty strings rather than nulls in the artist, album and year
        // fields.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for a track.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Radio257282.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and before dialog 2 is shown.
        Radio257282.access$5400(this.owner);
        this.owner.showDialog(2);
    }
}
