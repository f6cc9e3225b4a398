/*
 * Callback that, once track info arrives, closes the loading dialog and takes the title and
 * description from the item. It takes artist, album and year from the result, then refreshes the
 * views and opens the track info dialog.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio257233 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio257233 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3); // loading dialog
        owner.dismissLoadingState();
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.startRefreshSpinner();
        owner.showDialog(2); // track info dialog
    }
}
