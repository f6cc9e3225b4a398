/*
 * Receives the track info fetched for one item of Radio257282. It copies that info, with the
 * item's title and description, into the activity's track-info fields and then opens dialog 2.
 * Clearing trackInfoTask and pendingTrackItem leaves the activity with no fetch recorded as
 * pending.
 */
package com.mivorio.dev661033.app964542;

final class PodcastTaskCallback implements TrackInfoCallback {
    final Radio257282 owner;
    final AudioItem audioItem;

    PodcastTaskCallback(final Radio257282 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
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
        // The dialog opens scrolled to the top for each new track.
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
