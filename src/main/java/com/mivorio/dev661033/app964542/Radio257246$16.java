/*
 * Given a lookup result that may be absent, fills the radio object's track info fields from that
 * result and from the item itself, removes dialog 3 and then shows dialog 2 with those fields set.
 */
package com.mivorio.dev661033.app964542;

// Callback receiving the track info of an audio item; shows the track info dialog
final class Radio257246$16 implements TrackInfoCallback {
    
    final Radio257246 radio;
    final AudioItem item;
    
    Radio257246$16(Radio257246 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    // result may be null!
    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        Radio257246.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, while title and
        // description still come from the item.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Shoutcast is blanked on every call, so a value from an earlier display does not linger.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257246.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio257246.access$5400(radio);
        radio.showDialog(2);
    }
}
