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
import org.robolectric.shadows.util.DataSource;

/** Part 1 stations whose track info works another way than the first station's: a file's info shows its tags. */
@RunWith(RobolectricTestRunner.class)
public class StationsPart1Test {
    private static final String FILE = "http://127.0.0.1:8765/audio/tone.wav";

    private final StationDriver driver = new StationDriver();

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndYear() throws Exception {
        DataSource source = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (String station : new String[] {"Radio257234", "Radio257235", "Radio257236"}) {
            Activity activity = driver.openFromLauncher(StationDriver.P + station);
            ContextMenu menu = new ContextMenuBuilder(activity);
            driver.row(2).createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == 6) {
                    activity.onContextItemSelected(menu.getItem(i));
                }
            }
            View info = infoDialog();
            assertEquals(station, Arrays.asList("Tone", "Artist", "Album", "1999"), Arrays.asList(text(info, R.id.title_text),
                    text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
            assertEquals(station, View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
            driver.controller.pause().stop().destroy();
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
