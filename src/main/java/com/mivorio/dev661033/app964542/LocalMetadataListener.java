/*
 * Turns the single onTrackInfo callback into separate success and failure hooks: subclasses
 * implement the two abstract methods, and the final dispatcher picks one depending on whether the
 * info is null.
 */
package com.mivorio.dev661033.app964542;

/**
 * Radio257331's listener for the info of a bundled asset or a remote file (AssetMetadataTask,
 * RemoteMetadataTask), which have no station info: success with StreamInfo.empty(), or failure
 * when no info came.
 */
public abstract class LocalMetadataListener implements TrackInfoTaskListener
{
    public abstract void onMetadataSuccess(StreamInfo info);

    public abstract void onMetadataFailure();

    @Override
    public final void onTrackInfo(StreamInfo info)
    {
        if(info != null)
        {
            onMetadataSuccess(info);
        }
        else
        {
            onMetadataFailure();
        }
    }
}
