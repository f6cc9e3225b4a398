/*
 * Listener for one stream-info lookup on an audio item: a result goes to the radio's showTrackInfo
 * with that item, and an error stores the response body in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257293$15 implements StreamInfoTask.ResultListener {
    final Radio257293 radio;
    final AudioItem item;

    Radio257293$15(Radio257293 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item,
                streamInfo);
    }

    @Override
    public final void onError(String html, int error) {
        // only keep the response for these two error codes
        if (error == -3
                || error == -1) {
            radio.lastBadHtml = html;
        }
    }
}
