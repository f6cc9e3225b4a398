package com.mivorio.dev661033.app964542;

/**
 * Receives the tags AssetMetadataTask and RemoteMetadataTask read, on the main thread.
 */
public interface TrackInfoCallback
{
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
