/*
 * Handles a track info result by removing dialog 3, resetting the owner's fields, filling them
 * from the item and the result, then refreshing the views and the refresh item before showing
 * dialog 2.
 */
package com.mivorio.dev661033.app964542;

/**
 * Receives the track info for an item and shows it in the track info dialog.
 */

final class TrackInfoListener implements TrackInfoCallback {

  final Radio257294 mOwner;
  final AudioItem mItem;

  TrackInfoListener(Radio257294 owner, AudioItem item) {
    mOwner = owner;
    mItem = item;
  }

  @Override public void onTrackInfo(TrackInfo trackInfo) {
    mOwner.removeDialog(3);
    mOwner.clearTrackInfo();
    mOwner.trackInfoTitle = mItem.title;
    // A null result leaves artist, album and year empty, while title and description still come
    // from the item.
    if (trackInfo != null) {
      mOwner.trackInfoArtist = trackInfo.artist;
      mOwner.trackInfoAlbum = trackInfo.album;
      mOwner.trackInfoYear = trackInfo.year;
    } else {
      mOwner.trackInfoArtist = "";
      mOwner.trackInfoAlbum = "";
      mOwner.trackInfoYear = "";
    }
    mOwner.trackInfoShoutcast = "";
    mOwner.trackInfoDescription = mItem.description;

    mOwner.updateTrackInfoViews();
    mOwner.showingTrackInfo = true;
    mOwner.updateRefreshItem();
    mOwner.showDialog(2);
  }
}
