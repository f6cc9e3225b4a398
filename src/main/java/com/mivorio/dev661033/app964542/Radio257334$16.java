/*
 * Receives track info for one AudioItem and fills the radio's track info fields before showing
 * dialog 2. Title and description always come from the item, while artist, album and year come
 * from the result or are blanked when it is null; the shoutcast field is always cleared.
 */
package com.mivorio.dev661033.app964542;

final class Radio257334$16 implements TrackInfoCallback {
    final Radio257334 radio;
    final AudioItem item;
Radio257334$16(Radio257334 radio, AudioItem item) {
        this.radio=radio;
        this.item   = item;
    }
    @Override
    public final void onTrackInfoResult(TrackInfo info) {
        radio.removeDialog(3);
        // The pending reset is cancelled here and a new one is scheduled after the fields change,
        // so the timing restarts from this result.
        radio.cancelTrackInfoReset();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist      = info.artist;
            radio.trackInfoAlbum       = info.album;
            radio.trackInfoYear        = info.year;
        } else {
            radio.trackInfoArtist      = "";
            radio.trackInfoAlbum       = "";
            radio.trackInfoYear        = "";
        }
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        radio.scheduleTrackInfoReset();
        radio.showingTrackInfo     = true;
        radio.updateTrackInfoViews();
        radio.showDialog(2);
    }
}
