/*
 * Receives stream info results for one item. Success passes the info to the owner for display,
 * while failure only records the URL, and only for two response codes.
 */
package com.mivorio.dev661033.app964542;

final class TrackStreamListener implements StreamInfoTask.ResultListener {
    final Radio257233 owner;
    final AudioItem item;

    TrackStreamListener(Radio257233 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onStreamInfoFailed(String url, int responseCode) {
        // Any other code is ignored and leaves lastHtmlUrl unchanged.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastHtmlUrl = url;
        }
    }
}
