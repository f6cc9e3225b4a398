/*
 * Result listener for one AudioItem that passes load results to Radio257299.access$3100, and keeps
 * the error string in radio.lastBadHtml only for error codes -3 and -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257299$15 implements MetadataTask2.ResultListener
{
    Radio257299$15(Radio257299 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Radio257299.access$3100(radio, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final Radio257299 radio;
    final AudioItem item;
}
