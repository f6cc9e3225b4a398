/*
 * Passes the result of a MetadataTask2 request for one audio item back to the owning Radio257324:
 * a ready result shows that item's track info, and only error codes -3 and -1 keep their message
 * in lastBadHtml.
 */
package com.mivorio.dev661033.app964542;

final class Radio257324$15 implements MetadataTask2.ResultListener
{
    final  Radio257324 this$0;
    final AudioItem audioItem;


    Radio257324$15(Radio257324 radio, AudioItem audioItem)
    {
        this$0 = radio;
        this.audioItem = audioItem;
    }


    @Override
    public void onPlaylistReady(LoadResult loadResult)
    {
        this$0.showTrackInfo(audioItem, loadResult);
    }

    @Override
    public void onPlaylistError(String errorMessage, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = errorMessage;
        }
    }

}
