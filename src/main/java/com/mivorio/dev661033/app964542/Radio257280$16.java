/*
 * Callback that removes dialog 3, fills the outer activity's track-info fields from the item's
 * title and description and from trackInfo's year, artist and album, and then shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257280$16 implements TrackInfoCallback {
    final Radio257280 outer;
    final AudioItem audioItem;

    Radio257280$16(final Radio257280 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();

        // Populate track information data
        outer.trackInfoTitle = audioItem.title;
        // A null trackInfo still shows the dialog, with an empty year, artist and album.
        if (trackInfo != null) {
            outer.trackInfoYear = trackInfo.year;
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
        } else {
            outer.trackInfoYear = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;

        // The views are refreshed and showingTrackInfo is set before the dialog is prepared and
        // shown.
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
