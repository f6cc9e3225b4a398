/*
 * Receives a stream-info lookup result for one item and passes it to the owner's showTrackInfo; on
 * error codes -3 or -1 it keeps the returned html in owner.lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev661033.app964542;

final class Radio257328$15 implements StreamInfoTask.ResultListener {
    final Radio257328 owner;
    final AudioItem item;

    Radio257328$15(Radio257328 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Radio257328.showTrackInfo(this.owner, this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        if(code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
