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
 * Part 2 stations whose track info works another way than the first station's: a tagged file
 * shows its artist, album and year (some with the file's own title), and Radio257253 answers a
 * file it cannot read with a toast instead of the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsPart2Test {
    private static final String FILE = "http://127.0.0.1:8765/audio/tone.wav";
    private static final DataSource SOURCE = DataSource.toDataSource(FILE, new HashMap<String, String>());

    private final StationDriver driver = new StationDriver();

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndYear() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String[][] titles = {{"Radio257245", "Tone"}, {"Radio257248", "Tagged"}, {"Radio257249", "Tagged"},
                {"Radio257251", "Tone"}, {"Radio257256", "Tagged"}};
        for (String[] station : titles) {
            driver.openFromLauncher(StationDriver.P + station[0]);
            chooseTrackInfo(2);
            View info = infoDialog();
            assertEquals(station[0], Arrays.asList(station[1], "Artist", "Album", "1999"), Arrays.asList(text(info, R.id.title_text),
                    text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
            assertEquals(station[0], View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
            driver.controller.pause().stop().destroy();
        }
    }

    @Test
    public void aFileThatCannotBeReadGetsAToastInsteadOfTheDialog() throws Exception {
        ShadowMediaMetadataRetriever.addException(SOURCE, new IllegalArgumentException());
        driver.openFromLauncher(StationDriver.P + "Radio257253");
        ShadowToast.reset();
        chooseTrackInfo(2);
        for (int wait = 0; wait < 200 && ShadowToast.getTextOfLatestToast() == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("No track info for Tone", ShadowToast.getTextOfLatestToast());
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
