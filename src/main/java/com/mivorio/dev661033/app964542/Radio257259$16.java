/*
 * Fills Radio257259's track-info fields for one AudioItem and then shows dialog 2 after removing
 * dialog 3. Title and description always come from the item. Artist, album and year come from
 * trackInfo, or become empty strings when it is null. The Shoutcast text is always cleared before
 * access$5000 and access$5400 run.
 */
package com.mivorio.dev661033.app964542;

final class Radio257259$16 implements TrackInfoCallback {
    final Radio257259 radio;
    final AudioItem item;

    Radio257259$16(Radio257259 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio257259.access$5200(radio);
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
        Radio257259.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio257259.access$5400(radio);
        radio.showDialog(2);
    }
}
