package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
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
 * Part 3 stations whose track info works another way than the first station's: a tagged file
 * shows its artist, album and year (or its album in the title), a stream shows its URL as the
 * description, and a failed stream lookup shows a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsPart3Test {
    private static final String FILE = "http://127.0.0.1:8765/audio/tone.wav";

    private final StationDriver driver = new StationDriver();

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndYearOrTheAlbumInTheTitle() throws Exception {
        DataSource source = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String[][] titles = {{"Radio257259", "Tone"}, {"Radio257260", "Tagged"}, {"Radio257261", "Tagged"}, {"Radio257262", "Tone"}};
        for (String[] station : titles) {
            driver.openFromLauncher(StationDriver.P + station[0]);
            View info = trackInfo(2);
            assertEquals(station[0], Arrays.asList(station[1], "Artist", "Album", "1999"), Arrays.asList(text(info, R.id.title_text),
                    text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
            driver.controller.pause().stop().destroy();
        }

        driver.openFromLauncher(StationDriver.P + "Radio257264");
        View info = trackInfo(2);
        assertEquals("Tone (Album)", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void aStreamsInfoShowsItsUrlOrAToastWhenTheLookupFails() throws Exception {
        StreamHost host = StreamHost.start(0);
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String deadStream = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        try {
            savePlaylist("Radio257262", host.url(StreamHost.STREAM_PATH));
            driver.openFromLauncher(StationDriver.P + "Radio257262");
            View info = trackInfo(0);
            assertEquals("Live\n\n" + StreamHost.SONG_TITLE, text(info, R.id.title_text));
            assertEquals(host.url(StreamHost.STREAM_PATH), text(info, R.id.description_text));
            driver.controller.pause().stop().destroy();

            savePlaylist("Radio257265", deadStream);
            driver.openFromLauncher(StationDriver.P + "Radio257265");
            chooseTrackInfo(0);
            for (int wait = 0; wait < 200 && ShadowToast.getLatestToast() == null; wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Error retrieving the track info.", ShadowToast.getTextOfLatestToast());
        } finally {
            host.stop();
        }
    }

    /** The station's saved playlist, as a former run left it: one live stream. */
    private void savePlaylist(String station, String stream) throws Exception {
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(StationDriver.P + station,
                station + "/radio_playlist_964542_661033_" + station.substring(5));
        new Playlist.PlaylistLoader(saved.expand(new String[] {stream}, new String[] {"Live"}, new String[] {"Live stream"},
                new String[] {"stream"}).build()).save(driver.app, station + "_playlist.json");
    }

    private void chooseTrackInfo(int position) throws Exception {
        Activity activity = driver.activity();
        ContextMenu menu = new ContextMenuBuilder(activity);
        driver.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** Chooses "Track info" in the row's context menu and waits for the info dialog. */
    private View trackInfo(int position) throws Exception {
        chooseTrackInfo(position);
        for (int wait = 0; wait < 200; wait++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                dialog.dismiss();
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no track info for row " + position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().replace(System.getProperty("line.separator"), "\n");
    }
}
