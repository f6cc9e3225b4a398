/*
 * Receives UrlLoader callbacks for one audio item: a result goes to showTrackInfo with that item,
 * and an error with code -3 or -1 stores the URL in lastFailedUrl.
 */
package com.mivorio.dev661033.app964542;

final class Radio257241ResultListener implements UrlLoader.Listener
{

    Radio257241ResultListener(Radio257241 radio257241, AudioItem audioitem)
    {
        radio = radio257241;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Any other error code is ignored and leaves lastFailedUrl unchanged.
        if(errorCode == -3 || errorCode == -1)
        {
            radio.lastFailedUrl = url;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        radio.showTrackInfo(item, loadresult);
    }

    final Radio257241 radio;
    final AudioItem item;
}
