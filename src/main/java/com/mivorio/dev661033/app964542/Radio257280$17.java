/*
 * Fallback that shows the track-info dialog using only the item's title and description, with
 * every other field empty.
 */
package com.mivorio.dev661033.app964542;

final class Radio257280$17 implements Runnable {
    final Radio257280 outer;
    final AudioItem audioItem;

    Radio257280$17(final Radio257280 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();

        // Set track info fallback title
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoYear = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;

        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
