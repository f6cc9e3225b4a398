/*
 * Fills the owner's track fields from the item and the looked-up TrackInfo, using empty strings
 * for artist, album and year when info is null, and always clearing the shoutcast field. It then
 * refreshes the views, marks track info as showing, prepares the dialog and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257328$16 implements TrackInfoCallback {
    final Radio257328 owner;
    final AudioItem item;

    Radio257328$16(Radio257328 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Radio257328.clearTrackInfo(this.owner);
        this.owner.trackTitle = this.item.title;
        if(info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }

        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Radio257328.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Radio257328.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
