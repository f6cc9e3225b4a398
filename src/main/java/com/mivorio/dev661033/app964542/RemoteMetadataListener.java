/*
 * Adapts StreamInfoTask's callbacks into success and failure. onError maps to onMetadataFailure
 * whatever the code, and onResult reaches onMetadataSuccess only with a non-null info. Both
 * overrides are final, so subclasses implement just the two abstract methods.
 */
package com.mivorio.dev661033.app964542;

/**
 * Radio257331's listener for a live stream's info (StreamInfoTask): success with the info read
 * from the stream host's status page, or failure when that page could not be read.
 */
public abstract class RemoteMetadataListener implements StreamInfoTask.ResultListener
{
    public abstract void onMetadataSuccess(StreamInfo info);

    public abstract void onMetadataFailure();

    @Override
    public final void onResult(StreamInfo info)
    {
        // after a failure the task also reports null here; onMetadataFailure has handled it
        if(info != null)
        {
            onMetadataSuccess(info);
        }
    }

    @Override
    public final void onError(String uri, int code)
    {
        onMetadataFailure();
    }
}
