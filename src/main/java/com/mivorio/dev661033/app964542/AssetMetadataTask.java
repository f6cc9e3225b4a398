/*
 * Reads tags from a bundled audio asset. doInBackground points a MediaPlayer-independent
 * MediaMetadataRetriever at the asset's byte range and wraps it in a TrackInfo, freeing the
 * retriever and the descriptor in every case. onPostExecute then hands the outcome to whichever of
 * the two receivers the constructor was given.
 */
package com.mivorio.dev661033.app964542;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio asset with MediaMetadataRetriever. Execute it with the
 * asset's AssetFileDescriptor, which it closes when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    /**
     * Exactly one of callback and listener is non-null, set by the chosen constructor;
     * onPostExecute tests callback to pick the receiver.
     */
    private final TrackInfoCallback callback;
    private final TrackInfoTaskListener listener;

    public AssetMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
        this.listener = null;
    }

    public AssetMetadataTask(TrackInfoTaskListener listener)
    {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An asset's descriptor can span the whole APK, so the offset and length select just
            // this track's slice.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        }
        catch(RuntimeException e)
        {
            // not a file the retriever can read
            return null;
        }
        finally
        {
            // The finally block runs after either return, so the retriever and the descriptor are
            // released whether reading worked or not. A failing close is ignored.
            try
            {
                retriever.release();
            }
            catch(IOException e)
            {
            }
            try
            {
                file.close();
            }
            catch(IOException e)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if(callback != null)
        {
            callback.onTrackInfo(info);
        }
        else
        {
            // A listener receives StreamInfo.empty() whatever was read; only a callback gets the
            // TrackInfo, or null.
            listener.onTrackInfo(StreamInfo.empty());
        }
    }
}
