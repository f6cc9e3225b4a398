/*
 * Passes a successful track-info result on to Radio257263.showTrackInfo; for error codes -1 and -3
 * it keeps the returned HTML in lastBadHtml, and it ignores all other errors.
 */
package com.mivorio.dev661033.app964542;

import com.mivorio.dev661033.app964542.TrackInfoLoader.ResultListener;

final class ShowTrackInfoResultListener implements ResultListener
{
    final Radio257263 radio;
    final AudioItem item;

    ShowTrackInfoResultListener(Radio257263 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        Radio257263.showTrackInfo(radio, item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1))
        {
            radio.lastBadHtml = html;
        }
    }
}
