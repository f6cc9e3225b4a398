/*
 * Runs each track info task on its own, the way a station does: execute, wait for the background
 * work with get, then idle the main looper so the posted result reaches the listener. Every test
 * gets a StreamHost on a free port, and serve adds a second server whose status page answers with
 * a chosen code and body. Recorder implements both callback interfaces and appends every callback
 * to one list, so the assertions compare the exact sequence a task produced. The @After method
 * stops both servers, so no port stays bound between tests.
 */
package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info lookups, run as the stations run them: execute, then the result on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private StreamHost host;
    /**
     * Set only by serve, which stops the previous server before starting a new one; stopHosts
     * stops whichever is left.
     */
    private HttpServer otherHost;
    private final Recorder recorder = new Recorder();

    @Before
    public void startHost() throws IOException {
        host = StreamHost.start(0);
    }

    @After
    public void stopHosts() {
        host.stop();
        if (otherHost != null) {
            otherHost.stop(0);
        }
    }

    @Test
    public void statusPageIsReadIntoStreamInfo() throws Exception {
        // every field at its place, and a song title with commas of its own
        String stream = serve(200, "<html><body>3,1,7,50,5,128,Artist - Song, Live</body></html>");
        // get(0) is the first callback; the cast throws if the task reported an error instead.
        StreamInfo info = (StreamInfo) run(new StreamInfoTask(recorder), stream).get(0);
        // With the body "3,1,7,50,5,128,Artist - Song, Live", the fields are read as current 3,
        // status 1, peak 7, max 50, unique 5 and bitrate 128. The song title keeps its own comma,
        // because everything after the sixth comma belongs to it.
        assertEquals(Arrays.asList(1, 3, 5, 7, 50, 128, "Artist - Song, Live"), Arrays.<Object>asList(info.status,
                info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate, info.getSongTitle()));
    }

    @Test
    public void pageThatFailsGivesErrorWithTheStreamUri() throws Exception {
        String stream = serve(200, "<html><body>No status here</body></html>");
        // A failure gives two calls, onError with the stream URI and code, then onResult with
        // null. A page with no status gives -3.
        assertEquals(Arrays.asList(stream + " -3", null), run(new StreamInfoTask(recorder), stream));

        // Recorder keeps adding to the same list, so it is cleared before each new case.
        recorder.calls.clear();
        stream = serve(404, "<html><body>Not found</body></html>");
        // An HTTP 404 gives the code -1.
        assertEquals(Arrays.asList(stream + " -1", null), run(new StreamInfoTask(recorder), stream));

        recorder.calls.clear();
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        stream = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        // A refused connection gives the code -2.
        assertEquals(Arrays.asList(stream + " -2", null), run(new StreamInfoTask(recorder), stream));
    }

    @Test
    public void assetMetadataIsRead() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone.wav");
        // The metadata is keyed by the asset's descriptor, start offset and length; it is found
        // only if the task passes the retriever that same triple.
        tag(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));

        TrackInfo info = (TrackInfo) run(new AssetMetadataTask(recorder), file).get(0);
        assertEquals(Arrays.asList("Tone", "Artist", "Album", "1999"), Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void remoteMetadataIsReadFromTheStreamHost() throws Exception {
        String file = host.url(StreamHost.FILE_PATH);
        // The file's URL with an empty header map, which must equal the data source the task gives
        // the retriever.
        tag(DataSource.toDataSource(file, new HashMap<String, String>()));

        TrackInfo info = (TrackInfo) run(new RemoteMetadataTask(recorder), file).get(0);
        assertEquals(Arrays.asList("Tone", "Artist", "Album", "1999"), Arrays.asList(info.title, info.artist, info.album, info.year));

        // a file the retriever can't read gives null
        recorder.calls.clear();
        String missing = host.url("/audio/missing.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()), new IllegalArgumentException());
        // The retriever's exception reaches the callback as onTrackInfo(null).
        assertNull(run(new RemoteMetadataTask(recorder), missing).get(0));
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(new String[] { host.url(StreamHost.STREAM_PATH) });
        // get returns once the background work is done, but the result is still waiting on the
        // main looper. Cancelling in that gap makes AsyncTask call onCancelled instead of
        // onPostExecute, so the listener is never called.
        task.get(10, TimeUnit.SECONDS);
        // the station cancels while the result is on its way to the main thread
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.calls.isEmpty());
    }

    /** Executes the task and delivers its result; returns what the listener got. */
    @SafeVarargs
    private final <P> List<Object> run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // Every param goes to the task's background method in one call.
        task.execute(params);
        // Throws TimeoutException if the background work takes longer than 10 seconds.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The recorder's own list is returned, not a copy, so later calls would show up in it too.
        return recorder.calls;
    }

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /** Starts another host whose /7.html answers with code and page; returns its stream's URI. */
    private String serve(final int code, final String page) throws IOException {
        if (otherHost != null) {
            otherHost.stop(0);
        }
        otherHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html has a handler on this server. The body is sent with the given code, and a
        // 404 still carries its page.
        otherHost.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        otherHost.start();
        // The URI names /stream on the new server, which has no handler of its own; only its
        // status page answers.
        return "http://127.0.0.1:" + otherHost.getAddress().getPort() + "/stream";
    }

    private static class Recorder implements StreamInfoTask.ResultListener, TrackInfoCallback {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onResult(StreamInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String uri, int code) {
            // An error is recorded as the URI, a space and the code, for example stream + " -3".
            calls.add(uri + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    }
}
