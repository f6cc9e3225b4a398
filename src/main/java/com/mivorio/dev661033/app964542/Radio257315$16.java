/*
 * Callback for a track-info lookup for one AudioItem. It closes dialog 3, fills the activity's
 * track-info fields from the result, or blanks them when the result is null, and then shows dialog
 * 2.
 */
package com.mivorio.dev661033.app964542;

/**
 * Callback that shows the track information dialog with the retrieved details.
 */
final class Radio257315$16 implements TrackInfoCallback {
    final Radio257315 activity;
    final AudioItem item;

    Radio257315$16(Radio257315 radio257315, AudioItem audioItem) {
        this.activity = radio257315;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.prepareTrackInfoDisplay();
        // Title and description always come from the item, whatever the lookup returned.
        this.activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.updateTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoView();
        this.activity.showDialog(2);
    }
}
