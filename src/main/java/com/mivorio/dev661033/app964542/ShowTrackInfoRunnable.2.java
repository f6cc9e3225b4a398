/*
 * Fills the owner's track info from the item alone, leaving artist, album, year and shoutcast
 * empty, then, after removing dialog 3, updates the views and shows dialog 2 with these values.
 */
package com.mivorio.dev661033.app964542;

/**
 * Shows the track info dialog for an item without any looked-up track details.
 */

final class ShowTrackInfoRunnable implements Runnable {

  final Radio257294 mOwner;
  final AudioItem mItem;

  ShowTrackInfoRunnable(Radio257294 owner, AudioItem item) {
    mOwner = owner;
    mItem = item;
  }

  @Override public void run() {
    mOwner.removeDialog(3);
    mOwner.clearTrackInfo();
    mOwner.updateRefreshItem();
    mOwner.trackInfoTitle = mItem.title;
    mOwner.trackInfoArtist = "";
    mOwner.trackInfoAlbum = "";
    mOwner.trackInfoYear = "";
    mOwner.trackInfoShoutcast = "";
    mOwner.trackInfoDescription = mItem.description;

    mOwner.updateTrackInfoViews();
    mOwner.showingTrackInfo = true;
    mOwner.showDialog(2);
  }
}
