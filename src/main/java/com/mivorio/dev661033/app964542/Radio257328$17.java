/*
 * Does the same fill-in as the TrackInfo callback but without any lookup result: only the title
 * and description come from the item, and every other track field is emptied before dialog 3 is
 * replaced by dialog 2. Here prepareTrackInfoDialog runs before the fields are set.
 */
package com.mivorio.dev661033.app964542;

final class Radio257328$17 implements Runnable {
    final Radio257328 owner;
    final AudioItem item;

    Radio257328$17(Radio257328 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio257328.clearTrackInfo(this.owner);
        Radio257328.prepareTrackInfoDialog(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Radio257328.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
