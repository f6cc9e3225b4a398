/*
 * doInBackground opens the URI given to execute with MediaMetadataRetriever and wraps the
 * retriever in a TrackInfo, releasing the retriever in every case. onPostExecute delivers the
 * result to whichever of the two receivers the chosen constructor set; the other stays null.
 */
package com.mivorio.dev661033.app964542;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file with MediaMetadataRetriever. Execute it with the file's
 * URI.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;
    private final TrackInfoTaskListener listener;

    public RemoteMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
        this.listener = null;
    }

    public RemoteMetadataTask(TrackInfoTaskListener listener)
    {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // only this form of setDataSource fetches over HTTP
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // The TrackInfo is built while the retriever is still open, before the finally block
            // releases it.
            return new TrackInfo(retriever);
        }
        catch(RuntimeException e)
        {
            // unreachable, or not a file the retriever can read
            return null;
        }
        finally
        {
            try
            {
                // An exception from release is swallowed so it cannot replace the value already
                // being returned.
                retriever.release();
            }
            catch(IOException e)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // The constructors leave exactly one of callback and listener non-null, so this branch
        // picks the receiver.
        if(callback != null)
        {
            callback.onTrackInfo(info);
        }
        else
        {
            listener.onTrackInfo(StreamInfo.empty());
        }
    }
}
