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
 * Part 4 stations whose track info works another way than the first station's: the info of a
 * file shows its artist, album and year, and a file that can't be read shows its URL or a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsPart4Test {
    private static final String FILE = "http://127.0.0.1:8765/audio/tone.wav";

    private final StationDriver driver = new StationDriver();

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndYear() throws Exception {
        DataSource source = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (String station : new String[] {"Radio257267", "Radio257268", "Radio257269", "Radio257272", "Radio257273", "Radio257274"}) {
            driver.openFromLauncher(StationDriver.P + station);
            View info = trackInfo(2);
            assertEquals(station, Arrays.asList("Artist", "Album", "1999"),
                    Arrays.asList(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
            assertEquals(station, View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
            driver.controller.pause().stop().destroy();
        }
    }

    @Test
    public void aFileThatCantBeReadGetsItsUrlOrAToast() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE, new HashMap<String, String>()),
                new IllegalArgumentException());
        driver.openFromLauncher(StationDriver.P + "Radio257268");
        assertEquals(FILE, text(trackInfo(2), R.id.description_text));
        driver.controller.pause().stop().destroy();

        driver.openFromLauncher(StationDriver.P + "Radio257270");
        chooseTrackInfo(2);
        for (int wait = 0; wait < 200 && ShadowToast.getLatestToast() == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("No track info.", ShadowToast.getTextOfLatestToast());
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
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
