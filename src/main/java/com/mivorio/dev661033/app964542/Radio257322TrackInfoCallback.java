/*
 * Callback that fills Radio257322's track-info fields once a TrackInfo has loaded and then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257322TrackInfoCallback implements TrackInfoCallback {
    final Radio257322 radio;
    final AudioItem item;

    Radio257322TrackInfoCallback(Radio257322 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // The title and description always come from the AudioItem, never from the TrackInfo.
        radio.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings rather than nulls for artist, album and year; the
        // shoutcast field is always cleared.
        if (trackInfo != null) {
            String s = trackInfo.artist;
            radio.trackInfoArtist = s;
            s = trackInfo.album;
            radio.trackInfoAlbum = s;
            s = trackInfo.year;
            radio.trackInfoYear = s;
        } else {
            String s = "";
            radio.trackInfoArtist = s;
            s = "";
            radio.trackInfoAlbum = s;
            s = "";
            radio.trackInfoYear = s;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // Here the dialog is prepared after the fields and views are set, just before it is shown.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
