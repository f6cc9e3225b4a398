/*
 * Opens the Radio257231 station as a user would from the launcher, through StationDriver, and
 * works it through buttons, list rows, the options and context menus and the toolbar. Each test
 * checks the resulting state of the audio service held by the driver, the station's views and the
 * toasts, dialogs or started activities. Media playback runs on Robolectric's ShadowMediaPlayer;
 * the track info test also writes a saved playlist that points at a local StreamHost and a closed
 * port.
 */
package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the first station, each started as a user starts it on the station opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Radio257231Test {
    /**
     * STREAM and FILE are the uris the tests expect at rows 0 and 2 of the station's playlist,
     * with the asset "silence.wav" between them.
     */
    private static final String STATION = StationDriver.P + "Radio257231";
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private static final String FILE = "http://127.0.0.1:8765/audio/tone.wav";

    private StationDriver driver;

    @Before
    public void open() throws Exception {
        driver = new StationDriver();
    }

    private Activity station() throws Exception {
        return driver.openFromLauncher(STATION);
    }

    @Test
    public void autoPlaysOnFreshOpenButNotAfterRotationOrFromTheNotification() throws Exception {
        station();
        assertTrue(driver.service.isPlaying());
        assertEquals(STREAM, driver.service.getCurrentItem().uri);
        // The notification's content intent is captured while the station is playing, so the
        // station can later be reopened the way the notification opens it.
        Intent fromNotification = shadowOf(shadowOf(driver.service).getLastForegroundNotification().contentIntent).getSavedIntent();

        // Playback is stopped first, so that a recreate which started playing again would show up
        // as auto-play.
        driver.click(R.id.stop);
        // Recreating the activity stands in for a rotation; the service must still be stopped
        // afterwards.
        driver.controller.recreate();
        driver.run();
        assertTrue(driver.service.isStopped());

        // The station is closed fully, then reopened with the notification's intent, which must
        // not start playback either; the playlist still holds its three tracks.
        driver.controller.pause().stop().destroy();
        driver.open(fromNotification);
        assertTrue(driver.service.isStopped());
        assertEquals(3, driver.service.getPlaylist().size());
    }

    @Test
    public void playPauseAndStopFromTheButtonsARowAndTheMenu() throws Exception {
        Activity station = station();
        driver.click(R.id.pause);
        assertTrue(driver.service.isPaused());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.pause).getVisibility());

        driver.click(R.id.play);
        assertTrue(driver.service.isPlaying());
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        driver.click(R.id.stop);
        assertTrue(driver.service.isStopped());

        // A row click starts that row's track; driver.run lets the start finish before the uri is
        // checked.
        driver.row(2).performClick();
        driver.run();
        assertEquals(FILE, driver.service.getCurrentItem().uri);
        assertTrue(driver.service.isPlaying());
        driver.menu(R.id.stop);
        assertTrue(driver.service.isStopped());
    }

    @Test
    public void nextAndPrevious() throws Exception {
        station();
        // From the stream at row 0, next moves on to the asset at row 1, and prev returns to the
        // stream.
        driver.click(R.id.next);
        assertEquals("silence.wav", driver.service.getCurrentItem().uri);
        assertTrue(driver.service.isPlaying());
        driver.click(R.id.prev);
        assertEquals(STREAM, driver.service.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception {
        station();
        Playlist playlist = driver.service.getPlaylist();
        // The menu items set the shuffle mode directly, whatever it was before.
        driver.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.service.getShuffleMode());
        driver.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.service.getShuffleMode());
        // The indicator toggles, SEQUENTIAL to SHUFFLE here, and announces the new mode in a
        // toast.
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        driver.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // Repeat is read from the playlist object taken at the start, so the menu and indicator
        // must change that same object in place; the indicator toggles ALL_TRACKS back to OFF.
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        driver.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    }

    @Test
    public void refreshShowsTheSpinnerUntilThePlaylistIsExpandedAndKeepsTheCurrentTrack() throws Exception {
        station();
        // Row 1 is made current before the refresh, so the test can check that the refresh keeps
        // that position.
        driver.row(1).performClick();
        driver.run();
        MenuItem refresh = driver.optionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        // While the refresh runs, the item's action view is expanded with a ProgressBar.
        driver.optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // Once the expansion finishes, the spinner collapses and the stored status is SAVED.
        driver.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Radio257231_PlaylistManager.readStatus(driver.activity()));
        assertTrue(driver.row(1).isActivated());
        assertEquals(1, driver.service.getPlaylist().getCurrentIndex());
        // Next after the refresh reaches "Tone", the title of row 2.
        driver.click(R.id.next);
        assertEquals("Tone", driver.service.getCurrentItem().title);
        // Reopening the station after a full close shows row 2 as current, so the saved playlist
        // kept the index.
        driver.controller.pause().stop().destroy();
        station();
        assertTrue(driver.row(2).isActivated());
    }

    @Test
    public void menuGoesToTheCurrentTrackAndShares() throws Exception {
        Activity station = station();
        driver.menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        driver.menu(R.id.share);
        Intent send = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is "Listening to Live " followed by the current track's uri.
        assertEquals("Listening to Live " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAStreamAnAssetARemoteFileAndAFailedLookup() throws Exception {
        // The server socket binds a free loopback port and is then closed, so nothing should be
        // listening there when deadStream is looked up.
        StreamHost host = StreamHost.start(0);
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String deadStream = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        try {
            // the station's saved playlist, as a former run left it, with the host's URLs
            Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(STATION, "Radio257231/radio_playlist_964542_661033_257231");
            new Playlist.PlaylistLoader(saved.expand(new String[] {host.url(StreamHost.STREAM_PATH), "silence.wav", host.url(StreamHost.FILE_PATH), deadStream},
                    new String[] {"Live", "Silence", "Tone", "Gone"}, new String[] {"Live stream", "Bundled", "Remote", "Offline"},
                    new String[] {"stream", "asset", "file", "stream"}).build()).save(driver.app, "Radio257231_playlist.json");
            station();

            // The live stream shows its title followed by the song the host reports, and a status
            // line with the listener count.
            View info = trackInfo(0);
            assertEquals("Live\n\n" + StreamHost.SONG_TITLE, text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("The station is online\nListeners: "));
            assertEquals("Live stream", text(info, R.id.description_text));

            // Rows 1 to 3 (asset, remote file, dead stream) hide the stream fields; the failed
            // lookup of row 3 still shows the plain title.
            for (int i = 1; i < 4; i++) {
                info = trackInfo(i);
                assertEquals(new String[] {"Silence", "Tone", "Gone"}[i - 1], text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
            }
        } finally {
            host.stop();
        }
    }

    /** Chooses "Track info" in the row's context menu and waits for the info dialog. */
    private View trackInfo(int position) throws Exception {
        // Builds the context menu by hand and passes the item with group id 6 to
        // onContextItemSelected.
        Activity station = driver.activity();
        ContextMenu menu = new ContextMenuBuilder(station);
        driver.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                station.onContextItemSelected(menu.getItem(i));
            }
        }
        // Polls up to 200 times, sleeping 50 ms each time (about ten seconds in all), because the
        // lookup takes real time; the main looper is idled between polls so the dialog can appear.
        for (int wait = 0; wait < 200; wait++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Robolectric's showDialog prepares a managed dialog only when it creates it (a
                // device prepares it at every show), so the next lookup gets a new one
                station.removeDialog(2);
                // The dialog is already dismissed, but its views keep the text that the assertions
                // read.
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No info dialog appeared within the polling limit.
        throw new AssertionError("no track info for row " + position);
    }

    private static String text(View view, int id) {
        // Normalises the platform line separator to "\n", so the expected strings hold on any
        // system.
        return ((TextView) view.findViewById(id)).getText().toString().replace(System.getProperty("line.separator"), "\n");
    }

    @Test
    public void statusShowsTitleTimeBlinksWhilePausedAndShowsErrors() throws Exception {
        Activity station = station();
        assertEquals("Live", driver.text(R.id.track_title));
        // Two seconds of idle time show as "0:02" (minutes:seconds).
        driver.idleFor(2000);
        assertEquals("0:02", driver.text(R.id.time_current));

        // While paused, the elapsed time blinks: it is hidden right after the pause and shown
        // again 500 ms later.
        driver.click(R.id.pause);
        View time = station.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        driver.idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // ShadowMediaPlayer throws the IOException when FILE is set as the data source, so
        // choosing row 2 fails and the title shows the error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("unreachable"));
        driver.row(2).performClick();
        driver.run();
        assertEquals("Unable to play Tone", driver.text(R.id.track_title));
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        Activity station = station();
        Toolbar toolbar = (Toolbar) station.findViewById(R.id.toolbar);
        // Clicks each ImageButton child of the toolbar, which is how the Up button is reached.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent up = shadowOf(station).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(station.isFinishing());
        // Exactly one activity, the launcher Activity000, is started, and the station finishes.
        assertNull(shadowOf(station).getNextStartedActivity());
    }
}
