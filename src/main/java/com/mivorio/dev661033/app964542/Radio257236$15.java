package com.mivorio.dev661033.app964542;

final class Radio257236$15
        implements MetadataTask2.ResultListener
{
    final Radio257236 outer;
    final AudioItem item;

    Radio257236$15(Radio257236 radio, AudioItem item1)
    {
        outer = radio;
        item = item1;
    }

    @Override
    public final void onLoadResult(LoadResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String html, int i)
    {
        // Only error codes -3 and -1 keep the returned html; other codes are ignored.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = html;
        }
    }
}
