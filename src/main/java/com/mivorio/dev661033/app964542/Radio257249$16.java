/*
 * When track info arrives for an item, removes dialog 3, closes any open track info dialog and the
 * menus, fills the radio's track info fields from the item and the result, refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio257249 radio;

    final AudioItem item;

    TrackInfoLoadedCallback(Radio257249 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.closeTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // With no result, artist, album and year are blanked so values from an earlier track do
        // not show; the shoutcast field is blanked in both cases.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set before fillTrackInfoViews reads them.
        radio.fillTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.closeMenus();
        radio.showDialog(2);
    }
}
