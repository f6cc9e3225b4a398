/*
 * Runnable that closes dialog 3, calls three owner helpers, fills the owner's track info fields
 * from an AudioItem and then shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257272$17 implements Runnable {
    final Radio257272 owner;
    final AudioItem item;
    
    Radio257272$17(Radio257272 radio257272, AudioItem audioItem) {
        super();
        this.owner = radio257272;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio257272.access$5200(this.owner);
        Radio257272.access$5400(this.owner);
        // Only title and description come from the item; the other fields are blanked so no
        // earlier track's values remain.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio257272.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
