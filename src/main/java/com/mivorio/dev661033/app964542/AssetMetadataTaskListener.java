/*
 * Turns the result of reading an asset's tags into the track-info dialog of station Radio257320.
 * onTrackInfo closes dialog 3 and clears the station's request fields. It takes the title and
 * description from the AudioItem, and artist, album and year from the TrackInfo when there is one.
 * It then refreshes the options menu and opens dialog 2.
 */
package com.mivorio.dev661033.app964542;

/** <p>
 * Listener to show track info after download attempt finished
 * </p>
 */
final class AssetMetadataTaskListener implements TrackInfoCallback {

    /** Access to the main activity in order to handle the result */
    final Radio257320 radio;
    /**
     * The track the request was made for; the title and description always come from it, never
     * from the tags.
     */
    final AudioItem item;

    /**
     * Constructor
     * @param radio the main activity in order to handle the result
     * @param item the item whose track info is shown
     */
    AssetMetadataTaskListener(Radio257320 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The pending request is cleared before the fields are filled, and dialog 2 is shown only
        // after the cache and menu are updated, so it reads the new values.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.gettingTrackInfo = null;

        // Title always comes from the selected track
        radio.trackInfoTitle = item.title;
        // Use track info when available
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            // If there was a problem finding and updating the track info
            //  then set all optional fields to be blank instead of to their previous values
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Always blank for track info
        radio.trackInfoShoutcast = "";
        // The description comes from the item even when track info was found.
        radio.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top for the new text.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The menu is invalidated after the fields are set, so its items can reflect that track
        // info is now showing.
        radio.supportInvalidateOptionsMenu();
        radio.showDialog(2);
    }
}
