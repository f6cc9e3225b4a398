/*
 * Handles track info for one AudioItem. It removes dialog 3, fills the outer trackInfo fields,
 * marks showingTrackInfo and then shows dialog 2. A null result leaves artist, album and year
 * empty. The Shoutcast field is always cleared, and the title and description come from the item.
 */
package com.mivorio.dev661033.app964542;

final class Radio257287$16 implements TrackInfoCallback {

    final Radio257287 outer;
    final AudioItem item;

    Radio257287$16(Radio257287 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio257287.access$5200(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio257287.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio257287.access$5400(outer);
        outer.showDialog(2);
    }
}
