/*
 * Fills the owner's track-info fields from a TrackInfo lookup for one AudioItem, removing dialog 3
 * first and showing dialog 2 only after every field is set.
 */
package com.mivorio.dev661033.app964542;

final class Radio257331$16 implements TrackInfoCallback {
    final Radio257331 owner;

    final AudioItem item;

    Radio257331$16(Radio257331 this_, AudioItem aitem) {
        owner = this_;
        item = aitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Radio257331.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings rather than null; title and
        // description always come from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio257331.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio257331.access$5400(owner);
        owner.showDialog(2);
    }
}
