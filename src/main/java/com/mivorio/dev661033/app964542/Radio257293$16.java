/*
 * Callback that closes dialog 3 and the progress dialog, fills the radio's track-info fields from
 * the looked-up track and the item, then opens dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257293$16 implements TrackInfoCallback {

    Radio257293$16(Radio257293 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    final Radio257293 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.hideProgressDialog();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings so none are left over from an earlier track.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.cancelStreamInfoTask();
        radio.showingTrackInfo = true;
        radio.updateOptionsMenu();
        radio.showDialog(2);
    }
}
