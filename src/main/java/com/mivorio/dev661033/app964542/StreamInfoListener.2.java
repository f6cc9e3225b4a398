/*
 * Passes stream info for the item to the owner's showTrackInfo and keeps raw HTML from some failed
 * requests.
 */
package com.mivorio.dev661033.app964542;

/**
 * A custom listener for callbacks from the {@link StreamInfoTask}.
 */

final class StreamInfoListener implements StreamInfoTask.ResultListener {

  final Radio257294 mOwner;
  final AudioItem mItem;

  StreamInfoListener(Radio257294 owner, AudioItem item) {
    mOwner = owner;
    mItem = item;
  }

  @Override public void onStreamInfo(StreamInfo streamInfo) {
    mOwner.showTrackInfo(mItem, streamInfo);
  }

  @Override public void onError(String rawHtml, int responseCode) {
    // Only response codes -3 and -1 store the raw HTML in lastBadHtml; any other error is ignored.
    switch (responseCode) {
      case -3:
      case -1:
        mOwner.lastBadHtml = rawHtml;
        break;
    }
  }

}
