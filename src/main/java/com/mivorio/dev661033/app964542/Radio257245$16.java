/*
 * Fills the track-info fields of a Radio257245 for one audio item once its info arrives, after
 * removing dialog 3, then shows dialog 2. The title and description come from the item; the
 * artist, album and year come from the info, or are blanked when it is null.
 */
package com.mivorio.dev661033.app964542;

/** Inner class Radio257245$16.
 * 
 *
 */
final class Radio257245$16 implements TrackInfoCallback {
    final Radio257245 radio;
    final AudioItem item;

    Radio257245$16(Radio257245 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.removeCurrentDialog();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateDialogVisibility();
        radio.showDialog(2);
    }
}
