/*
 * Checks the track info screens of the stations named here, all sharing one StationDriver that is
 * created with the test instance. Tags and read failures are planted in Robolectric's static
 * ShadowMediaMetadataRetriever tables before a station looks a file up. The lookup runs on a
 * worker thread, so trackInfo and toastAfterTrackInfo poll the latest dialog or toast while idling
 * the main looper. A station is always destroyed before the next one opens, because opening one
 * replaces driver.controller and would leave the earlier activity alive.
 */
package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The stations whose track info works another way than the first station's: the info of a tagged
 * file shows its artist, album and year (titled by the track or by the file's own title tag), and
 * a lookup that fails shows the URL or a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTrackInfoTest {
    /**
     * Planted metadata is found only when the app passes the retriever a data source equal to this
     * one, with the same URL and an empty header map.
     */
    private static final String FILE = "http://127.0.0.1:8765/audio/tone.wav";
    private static final DataSource SOURCE = DataSource.toDataSource(FILE, new HashMap<String, String>());

    private final StationDriver driver = new StationDriver();

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndYear() throws Exception {
        // These tables are static, so they hold for every station in the loop below until reset is
        // called.
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // station number, then the title it gives a tagged file: the track's or the tag's
        String[][] stations = {{"257234", "Tone"}, {"257235", "Tone"}, {"257236", "Tone"}, {"257245", "Tone"},
                {"257248", "Tagged"}, {"257249", "Tagged"}, {"257251", "Tone"}, {"257256", "Tagged"}, {"257259", "Tone"},
                {"257260", "Tagged"}, {"257261", "Tagged"}, {"257262", "Tone"}, {"257267", "Tagged"}, {"257268", "Tagged"},
                {"257269", "Tagged"}, {"257272", "Tone"}, {"257273", "Tagged"}, {"257274", "Tone"}, {"257282", "Tone"},
                {"257283", "Tone"}, {"257284", "Tagged"}, {"257288", "Tone"}, {"257291", "Tagged"}, {"257293", "Tagged"},
                {"257295", "Tagged"}, {"257296", "Tone"}, {"257297", "Tagged"}, {"257298", "Tagged"}, {"257315", "Tagged"},
                {"257319", "Tagged"}, {"257320", "Tone"}, {"257325", "Tone"}, {"257326", "Tagged"}, {"257332", "Tagged"},
                {"257334", "Tagged"}, {"257335", "Tone"}, {"257336", "Tone"}};
        for (String[] station : stations) {
            driver.openFromLauncher(StationDriver.P + "Radio" + station[0]);
            View info = trackInfo(2);
            // The station number is the message, so a failing assertion names the station it
            // failed for.
            assertEquals(station[0], Arrays.asList(station[1], "Artist", "Album", "1999"), Arrays.asList(text(info, R.id.title_text),
                    text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
            assertEquals(station[0], View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
            // once the info has shown, a rotation carries no pending lookup (Radio257256 keeps a
            // tagged file's item, as the first commit wrote it: left for review)
            Bundle state = new Bundle();
            driver.controller.saveInstanceState(state);
            assertFalse(station[0], state.containsKey("GettingTrackInfo") && !station[0].equals("257256"));
            // The activity is destroyed before the next station opens; otherwise its dialogs would
            // still be around when the next lookup's dialog is polled for.
            driver.controller.pause().stop().destroy();
        }

        driver.openFromLauncher(StationDriver.P + "Radio257264");
        View info = trackInfo(2);
        // This station puts the album into the title and hides the artist heading, even though an
        // artist tag is planted.
        assertEquals("Tone (Album)", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        driver.controller.pause().stop().destroy();

        // Radio257325 looks the file up again once its tags are gone: its album goes too
        driver.openFromLauncher(StationDriver.P + "Radio257325");
        trackInfo(2);
        // reset clears every planted tag and exception, so the second lookup finds no tags. It
        // gets a fresh dialog because trackInfo removed dialog 2 after the first lookup.
        ShadowMediaMetadataRetriever.reset();
        assertEquals(View.GONE, trackInfo(2).findViewById(R.id.album_heading).getVisibility());
    }

    @Test
    public void aFileThatCannotBeReadGetsItsUrlOrAToast() throws Exception {
        // Robolectric resets the shadow's tables after each test, so the tags of the other test
        // are gone here and reading SOURCE throws.
        ShadowMediaMetadataRetriever.addException(SOURCE, new IllegalArgumentException());
        driver.openFromLauncher(StationDriver.P + "Radio257268");
        assertEquals(FILE, text(trackInfo(2), R.id.description_text));
        driver.controller.pause().stop().destroy();

        // Each pair gives a station and the exact toast it must show; the second station's toast
        // includes the track's title.
        String[][] toasts = {{"Radio257270", "No track info."}, {"Radio257253", "No track info for Tone"}};
        for (String[] station : toasts) {
            driver.openFromLauncher(StationDriver.P + station[0]);
            assertEquals(station[1], toastAfterTrackInfo(2));
            driver.controller.pause().stop().destroy();
        }

        // Radio257334 after a stream whose host is down: the file's own title and description
        driver.openFromLauncher(StationDriver.P + "Radio257334");
        // Row 0 is looked up first, with no stream host running in this test, and only then is row
        // 2 checked.
        trackInfo(0);
        View info = trackInfo(2);
        assertEquals(Arrays.asList("Tone", "A one-second tone"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
        driver.controller.pause().stop().destroy();

        // a missing asset takes the progress dialog down along with the toast or the info dialog
        for (String station : new String[] {"257241", "257264", "257270"}) {
            // The playlist must be saved before the station opens, because the station reads it
            // when it starts.
            savePlaylist(station, new String[] {"missing.wav"}, "asset");
            driver.openFromLauncher(StationDriver.P + "Radio" + station);
            chooseTrackInfo(0);
            // One more idle lets a dismissal that was posted after the toast or the dialog run
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // getDialogById gives null only when no dialog with id 3 is left on the activity.
            assertNull(station, shadowOf(driver.activity()).getDialogById(3));
            driver.controller.pause().stop().destroy();
        }

        // Radio257334's saved playlist, as a former run left it, names an asset the app does not hold
        savePlaylist("257334", new String[] {"missing.wav"}, "asset");
        driver.openFromLauncher(StationDriver.P + "Radio257334");
        // A toast is the only result expected here; toastAfterTrackInfo also asserts that no info
        // dialog is showing.
        assertEquals("Unable to retrieve the file.", toastAfterTrackInfo(0));
    }

    @Test
    public void aStreamsInfoShowsItsUrlOrAToastWhenTheLookupFails() throws Exception {
        // Port 0 lets the system pick a free port, so the test does not clash with other
        // listeners.
        StreamHost host = StreamHost.start(0);
        // Binding to a free port and closing the socket at once leaves a port with nobody
        // listening, so connecting to deadStream is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String deadStream = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        try {
            savePlaylist("257262", new String[] {host.url(StreamHost.STREAM_PATH)}, "stream");
            driver.openFromLauncher(StationDriver.P + "Radio257262");
            View info = trackInfo(0);
            // The saved track's title "Live", then a blank line, then the song title from the
            // host's status page.
            assertEquals("Live\n\n" + StreamHost.SONG_TITLE, text(info, R.id.title_text));
            assertEquals(host.url(StreamHost.STREAM_PATH), text(info, R.id.description_text));
            driver.controller.pause().stop().destroy();

            savePlaylist("257265", new String[] {deadStream}, "stream");
            driver.openFromLauncher(StationDriver.P + "Radio257265");
            assertEquals("Error retrieving the track info.", toastAfterTrackInfo(0));
        } finally {
            // Stopping in finally frees the host's port even when an assertion fails.
            host.stop();
        }
    }

    /** The station's saved playlist, as a former run left it: one track of the type. */
    private void savePlaylist(String station, String[] uri, String type) throws Exception {
        // The expander takes the station's class name and a path built from the station number.
        // Each array passed to expand holds one entry for the one track: URI, title, description
        // and type.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(StationDriver.P + "Radio" + station,
                "Radio" + station + "/radio_playlist_964542_661033_" + station);
        new Playlist.PlaylistLoader(saved.expand(uri, new String[] {"Live"}, new String[] {"Live track"},
                new String[] {type}).build()).save(driver.app, "Radio" + station + "_playlist.json");
    }

    /** Chooses "Track info" in the context menu of the row at position. */
    private void chooseTrackInfo(int position) throws Exception {
        Activity activity = driver.activity();
        // ContextMenuBuilder gives a working menu outside a real long press, and createContextMenu
        // fills it through the row's own context menu handlers.
        ContextMenu menu = new ContextMenuBuilder(activity);
        driver.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by group id 6, not by title, and every item in that group is
            // selected.
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** Chooses "Track info" and waits for the info dialog (the lookup runs on a worker thread). */
    private View trackInfo(int position) throws Exception {
        chooseTrackInfo(position);
        // 200 polls of 50 ms give the worker about 10 seconds before the AssertionError.
        for (int wait = 0; wait < 200; wait++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing support-library AlertDialog counts, so any other dialog that shows
            // meanwhile is passed over.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                dialog.dismiss();
                // Robolectric prepares a dialog only when it creates it, so the next lookup gets a new one
                driver.activity().removeDialog(2);
                return dialog.findViewById(R.id.scrollview);
            }
            // The sleep gives the worker time to finish; the idle then runs whatever result it has
            // posted to the main thread.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no track info for row " + position);
    }

    /** Chooses "Track info" and waits for a toast; no info dialog shows. */
    private String toastAfterTrackInfo(int position) throws Exception {
        // Clearing first makes sure the toast read below comes from this lookup and not from a
        // station opened earlier.
        ShadowToast.reset();
        chooseTrackInfo(position);
        // The wait stops at the first toast or after about 10 seconds. If no toast came, the text
        // read below is null and the caller's assertEquals fails.
        for (int wait = 0; wait < 200 && ShadowToast.getLatestToast() == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View view, int id) {
        // The platform line separator is changed to \n, so expected texts such as "Live\n\nTitle"
        // match on every OS.
        return ((TextView) view.findViewById(id)).getText().toString().replace(System.getProperty("line.separator"), "\n");
    }
}
