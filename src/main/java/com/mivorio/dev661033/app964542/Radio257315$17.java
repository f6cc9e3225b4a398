/*
 * Fallback for when no details could be fetched. It closes dialog 3 and shows dialog 2 with only
 * the item's title and description; artist, album, year and shoutcast are blank.
 */
package com.mivorio.dev661033.app964542;

/**
 * Displays the track information without details when they could not be retrieved.
 */
final class Radio257315$17 implements Runnable {
    final Radio257315 activity;
    final AudioItem item;

    Radio257315$17(Radio257315 radio257315, AudioItem audioItem) {
        this.activity = radio257315;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.prepareTrackInfoDisplay();
        // Here the view is refreshed before the fields are filled, the reverse of the order in the
        // callback that has details.
        this.activity.refreshTrackInfoView();
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.updateTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
