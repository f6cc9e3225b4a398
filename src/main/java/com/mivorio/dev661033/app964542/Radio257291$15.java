/*
 * Passes a stream info result for one AudioItem on to the Radio257291 activity. On an error it
 * stores the message in lastBadHtml, but only for codes -1 and -3.
 */
package com.mivorio.dev661033.app964542;

final class Radio257291$15 implements StreamInfoFetcher.ResultListener {
    final Radio257291 activity;
    final AudioItem item;

    Radio257291$15(Radio257291 radio, AudioItem audioitem)
    {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        Radio257291.access$3100(activity, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code returns without touching the activity.
        switch (i)
        {
        default:
            return;

        case -1:
        case -3: 
            activity.lastBadHtml = s;
            break;
        }
    }
}
