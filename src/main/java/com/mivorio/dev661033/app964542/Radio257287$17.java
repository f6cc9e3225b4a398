/*
 * Shows dialog 2 for one AudioItem using only its title and description, after removing dialog 3
 * and blanking the artist, album, year and Shoutcast fields. Unlike Radio257287$16, it uses no
 * TrackInfo and calls access$5400 before filling the fields.
 */
package com.mivorio.dev661033.app964542;

final class Radio257287$17 implements Runnable {

    final Radio257287 outer;
    final AudioItem item;

    Radio257287$17(Radio257287 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio257287.access$5200(outer);
        Radio257287.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio257287.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
