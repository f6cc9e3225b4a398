package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * Part 8 stations whose track info works another way than the first station's: a tagged file
 * shows its artist, album and year (Radio257332 and Radio257334 with the file's own title), and
 * Radio257334 answers an asset it cannot open with a toast instead of the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsPart8Test {
    private static final String FILE = "http://127.0.0.1:8765/audio/tone.wav";

    private final StationDriver driver = new StationDriver();

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndYear() throws Exception {
        DataSource source = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String[][] titles = {{"Radio257332", "Tagged"}, {"Radio257334", "Tagged"}, {"Radio257335", "Tone"}, {"Radio257336", "Tone"}};
        for (String[] station : titles) {
            driver.openFromLauncher(StationDriver.P + station[0]);
            chooseTrackInfo(2);
            View info = infoDialog();
            assertEquals(station[0], Arrays.asList(station[1], "Artist", "Album", "1999"), Arrays.asList(text(info, R.id.title_text),
                    text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
            driver.controller.pause().stop().destroy();
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedGetsAToastInsteadOfTheDialog() throws Exception {
        // the station's saved playlist, as a former run left it, naming an asset the app does not hold
        String station = StationDriver.P + "Radio257334";
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(station, "Radio257334/radio_playlist_964542_661033_257334");
        new Playlist.PlaylistLoader(saved.expand(new String[] {"http://127.0.0.1:8765/stream", "missing.wav"}, new String[] {"Live", "Missing"},
                new String[] {"Live stream", "Not bundled"}, new String[] {"stream", "asset"}).build()).save(driver.app, "Radio257334_playlist.json");
        driver.openFromLauncher(station);
        ShadowToast.reset();
        chooseTrackInfo(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to retrieve the file.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** Chooses "Track info" in the context menu of the row at position. */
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

    /** Waits for the track info dialog (the lookup runs on a worker thread) and closes it. */
    private View infoDialog() throws Exception {
        for (int wait = 0; wait < 200; wait++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                dialog.dismiss();
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no track info");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
