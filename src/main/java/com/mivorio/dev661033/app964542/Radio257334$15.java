/*
 * Listens for a stream info request about one AudioItem. A result goes to the radio to display
 * with that item, while an error with code -3 or -1 keeps the returned HTML in radio.lastBadHtml.
 */
package com.mivorio.dev661033.app964542;

final class Radio257334$15 implements StreamInfoTask.ResultListener {
    final Radio257334 radio;
    final AudioItem item;
Radio257334$15(Radio257334 radio, AudioItem item) {
        this.radio=radio;
        this.item   = item;
    }
    @Override
    public final void onResult(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
    @Override
    public final void onError(String html, int code) {
        // Other error codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
