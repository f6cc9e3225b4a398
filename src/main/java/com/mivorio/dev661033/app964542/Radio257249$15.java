/*
 * Passes a metadata task's result for one AudioItem to radio.handleTrackResult, and keeps the
 * status message in radio.lastHtml only when the code is -3 or -1.
 */
package com.mivorio.dev661033.app964542;

final class TrackResultListener implements MetadataTask2.ResultListener {
    final Radio257249 radio;

    final AudioItem item;

    TrackResultListener(Radio257249 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        radio.handleTrackResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Any other status code is dropped and lastHtml keeps its previous value.
        if (code != -3 && code != -1)
        {
            return;
        }
        radio.lastHtml = message;
    }
}
