/*
 * Receives MetadataTask2 outcomes for one AudioItem on behalf of a Radio257322: a result is handed
 * to showTrackInfo with that item, and an error with code -3 or -1 stores the failing URL in
 * lastBadUrl.
 */
package com.mivorio.dev661033.app964542;

final class Radio257322ResultListener implements MetadataTask2.ResultListener {
    final Radio257322 radio;
    final AudioItem item;

    Radio257322ResultListener(Radio257322 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onResult(LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // only these error codes remember the failing URL
        switch(errorCode) {
            case -3:
            case -1:
                radio.lastBadUrl = url;
            default:
                break;
        }
    }
}
