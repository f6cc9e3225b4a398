/*
 * Receives a stream-info result for one AudioItem: a successful result is passed with the item to
 * the owner, and certain error codes record the failed ID.
 */
package com.mivorio.dev661033.app964542;

final class Radio257331$15 implements StreamInfoTask.ResultListener {
    final Radio257331 owner;

    final AudioItem item;

    Radio257331$15(Radio257331 this_, AudioItem aitem) {
        owner = this_;
        item = aitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        Radio257331.access$3100(owner, item, result);
    }

    @Override
    public final void onError(String playlistId, int errorCode) {
        // Only codes -3 and -1 store the ID in lastBadUrl; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadUrl = playlistId;
                break;
        }
    }
}
