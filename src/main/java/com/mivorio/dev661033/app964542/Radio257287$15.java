/*
 * Listens for one stream-info request about an AudioItem. A result is passed with the item to
 * Radio257287.access$3100. For error codes -3 or -1 the html is kept in outer.lastBadHtml, and
 * other codes are ignored.
 */
package com.mivorio.dev661033.app964542;

final class Radio257287$15 implements StreamInfoTask.ResultListener {

    final Radio257287 outer;
    final AudioItem item;

    Radio257287$15(Radio257287 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio257287.access$3100(outer, item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            outer.lastBadHtml = html;
        }
    }
}
