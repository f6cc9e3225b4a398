/*
 * Shows track info for one AudioItem with no lookup result: only the item's title and description
 * are used, and the other track-info fields are emptied before dialog 2 is shown.
 */
package com.mivorio.dev661033.app964542;

final class Radio257331$17 implements Runnable {
    final Radio257331 owner;

    final AudioItem item;

    Radio257331$17(Radio257331 this_, AudioItem aitem) {
        owner = this_;
        item = aitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio257331.access$5200(owner);
        // Unlike the lookup callback, access$5400 runs here before the fields are set.
        Radio257331.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio257331.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
