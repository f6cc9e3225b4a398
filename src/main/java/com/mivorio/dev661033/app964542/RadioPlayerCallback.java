/*
 * Receives the outcome of a StreamInfoTask for one item and passes a successful result, with the
 * item, to the radio through access$3100.
 */
package com.mivorio.dev661033.app964542;

final class RadioPlayerCallback implements StreamInfoTask.ResultListener {
    final Radio257275 radio;
    final AudioItem item;

    RadioPlayerCallback(Radio257275 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        Radio257275.access$3100(this.radio, this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml; other error codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
        }
    }
}
