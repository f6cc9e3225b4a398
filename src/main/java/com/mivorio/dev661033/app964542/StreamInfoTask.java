/*
 * Fetches a SHOUTcast status page for a stream URI and turns it into a StreamInfo or one of three
 * error codes. doInBackground builds the page URL from the stream's host, reads the whole body and
 * parses it. uri and errorCode are fields written there and read in onPostExecute, so each
 * instance serves one run. With a TrackInfoTaskListener the info, null or not, goes straight to it
 * and the code is dropped; with a ResultListener a failure gives onError and then onResult(null).
 */
package com.mivorio.dev661033.app964542;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page "/7.html" of a live stream's SHOUTcast host. Its body holds, comma
 * separated: current listeners, status, peak listeners, max listeners, unique listeners, bitrate
 * and the song title. Execute it with the stream's URI.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
    /** The host answered, but not with a status page (an HTTP error). */
    static final int NO_STATUS_PAGE = -1;
    /** The host could not be reached; it may answer later. */
    static final int UNREACHABLE = -2;
    /** The page is not in the status page's form. */
    static final int BAD_STATUS_PAGE = -3;

    /**
     * Receives the result on the main thread. When the page can't be read, onError comes first,
     * then onResult with null.
     */
    public interface ResultListener
    {
        void onResult(StreamInfo info);

        /**
         * uri is the stream's URI the task was run with, so a station can keep it (lastBadHtml)
         * and not ask that host again; code is -1, -2 or -3 as above.
         */
        void onError(String uri, int code);
    }

    private final ResultListener resultListener;
    private final TrackInfoTaskListener listener;
    private String uri;
    /**
     * Stays 0 on success; it is only read when the info is null.
     */
    private int errorCode;

    public StreamInfoTask(ResultListener listener)
    {
        this.resultListener = listener;
        this.listener = null;
    }

    public StreamInfoTask(TrackInfoTaskListener listener)
    {
        this.resultListener = null;
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris)
    {
        uri = uris[0];
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(new URL(uri), "/7.html").openConnection();
            // A SHOUTcast host sends the stream itself, not the page, to clients it takes for players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 counts as NO_STATUS_PAGE. A host that can't be reached
            // makes this call throw, which ends in UNREACHABLE.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                errorCode = NO_STATUS_PAGE;
                return null;
            }
            StreamInfo info = parse(read(connection.getInputStream()));
            if(info == null)
            {
                errorCode = BAD_STATUS_PAGE;
            }
            return info;
        }
        catch(IOException e)
        {
            // Also catches failures while reading the body, so a connection cut mid-page reports
            // UNREACHABLE rather than BAD_STATUS_PAGE.
            errorCode = UNREACHABLE;
            return null;
        }
        finally
        {
            if(connection != null)
            {
                // Runs on every path, including early returns and exceptions, so no connection is
                // left open.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        if(listener != null)
        {
            listener.onTrackInfo(info);
            return;
        }
        // onError comes before onResult(null); RemoteMetadataListener handles the failure in
        // onError and ignores the null that follows.
        if(info == null)
        {
            resultListener.onError(uri, errorCode);
        }
        resultListener.onResult(info);
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The whole body is buffered before decoding, so a UTF-8 character split across two
            // reads still decodes correctly.
            for(int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /** Returns null when the page is not a status page. */
    private static StreamInfo parse(String html)
    {
        // Tags are found in a lowercased copy so <BODY> matches too, while the substring is cut
        // from the original html so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A page missing either tag, or with </body> before <body>, is not a status page.
        if(start < 0 || end < start)
        {
            return null;
        }
        // the song title may hold commas of its own
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields means the page lacks the title or one of the numbers.
        if(fields.length < 7)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for(int i = 0; i < numbers.length; i++)
            {
                // Spaces around each number are trimmed; fields[6] is not trimmed, so the title
                // keeps its spaces.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch(NumberFormatException e)
        {
            return null;
        }
        // Example: "5,1,9,100,7,128,X" gives status 1, current 5, unique 7, peak 9, max 100,
        // bitrate 128 and title "X".
        return new StreamInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], fields[6]);
    }
}
