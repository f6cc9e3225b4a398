/*
 * Routes a StreamInfoTask outcome for one Radio257234 item. A result goes with that item to
 * showTrackInfo. An error with code BAD_STATUS_PAGE or NO_STATUS_PAGE leaves its string in
 * lastBadHtml, and UNREACHABLE is not stored.
 */
package com.mivorio.dev661033.app964542;

final class Radio257234ResultListener implements StreamInfoTask.ResultListener {
    final Radio257234 radio;
    final AudioItem item;

    Radio257234ResultListener(Radio257234 radio, AudioItem item) {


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


        // Only BAD_STATUS_PAGE and NO_STATUS_PAGE store the returned html. Every other code is ignored.
        if (errorCode != StreamInfoTask.BAD_STATUS_PAGE) {
            if (errorCode != StreamInfoTask.NO_STATUS_PAGE) {
                return;
            }

        }
        radio.lastBadHtml = html;


        return;


    }
}
