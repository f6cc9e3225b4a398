package com.mivorio.dev661033.app964542;

final class Radio257234$15 implements StreamInfoTask.ResultListener {
    final Radio257234 radio;
    final AudioItem item;

    Radio257234$15(Radio257234 radio, AudioItem item) {


        this.radio = radio;
        this.item = item;


    }

    @Override
    public final void onResult(StreamInfo streamInfo) {


        // Forwards the result, together with the item captured at construction, to the activity.
        radio.showTrackInfo(item, streamInfo);


    }

    @Override
    public final void onError(String html, int errorCode) {


        // Only error codes -3 and -1 store the returned html. Every other code is ignored.
        if (errorCode != -3) {
            if (errorCode != -1) {
                return;
            }

        }
        radio.lastBadHtml = html;


        return;


    }
}
