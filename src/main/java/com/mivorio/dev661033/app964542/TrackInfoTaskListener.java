/*
 * One callback shape shared by every TrackInfoTask, so a caller handles stream lookups and file
 * lookups the same way.
 */
package com.mivorio.dev661033.app964542;

/**
 * One listener for any TrackInfoTask, on the main thread. StreamInfoTask gives the stream's info,
 * or null when its status page could not be read; the file tasks, which have no station info,
 * give StreamInfo.empty().
 */
public interface TrackInfoTaskListener
{
    void onTrackInfo(StreamInfo info);
}
