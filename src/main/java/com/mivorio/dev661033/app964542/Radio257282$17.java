/*
 * Runnable bound to a Radio257282 and an AudioItem: it removes dialog 3, calls two Radio257282
 * helpers, then sets the owner's track-info title and description from the item and clears the
 * other fields. After a third helper call it marks track info as shown and opens dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257282$17 implements Runnable {
    final Radio257282 owner;
    final AudioItem audioItem;

    Radio257282$17(final Radio257282 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio257282.access$5200(this.owner);
        Radio257282.access$5400(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Radio257282.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
