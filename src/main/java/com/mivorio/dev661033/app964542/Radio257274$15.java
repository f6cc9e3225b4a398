package com.mivorio.dev661033.app964542;

/**
 * Passes stream info to the radio. Errors only store the HTML response.
 */
final class Radio257274$15 implements StreamInfoTask.ResultListener
{
    final Radio257274 radio;
    final AudioItem item;

    Radio257274$15(Radio257274 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        // Uses the item this listener was created for.
        radio.gotStreamInfo(item, info);
    }

    @Override
    public final void onError(String html, int problem)
    {
        // only the two HTML problem codes keep the response
        if (problem != -3 && problem != -1)
        {
            return;
        }
        radio.lastBadHtml = html;
    }
}
