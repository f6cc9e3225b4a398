/*
 * Runnable that fills the owner's track fields from the audio item alone, with no fetched
 * metadata, then opens the track info dialog.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio257233 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio257233 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3); // loading dialog
        owner.dismissLoadingState();
        owner.startRefreshSpinner();
        owner.trackTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values left from an earlier track
        // do not show.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The views are refreshed after every field is set and before the dialog opens.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2); // track info dialog
    }
}
