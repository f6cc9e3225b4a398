package com.mivorio.dev661033.app964542;

/** <p>
 * Shows the selected track's own info when no further track info is used
 * </p>
 */
final class TrackInfoRefresher implements Runnable {

    /** Access to the main activity in order to handle the result */
    final Radio257320 radio;
    /** The item whose track info is shown */
    final AudioItem item;

    /**
     * Constructor
     * @param radio the main activity in order to handle the result
     * @param item the item whose track info is shown
     */
    TrackInfoRefresher(Radio257320 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same order as TrackInfoReceiver, but the options menu is updated before the fields
        // change. Artist, album and year are blanked so no values from an earlier track remain.
        radio.removeDialog(3);
        radio.clearTrackInfoRequest();
        radio.updateOptionsMenu();

        // Use data from selected track
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateCachedTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
