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
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Stations of part 5 that show a file's track info another way than the first station: its tags'
 * artist, album and year (Radio257284 also the tagged title), read through their own callbacks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsPart5Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"Radio257282", "Tone"}, {"Radio257283", "Tone"},
                {"Radio257284", "Tagged title"}, {"Radio257288", "Tone"}});
    }

    private final String station;
    private final String title;

    public StationsPart5Test(String station, String title) {
        this.station = station;
        this.title = title;
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndYear() throws Exception {
        DataSource file = DataSource.toDataSource("http://127.0.0.1:8765/audio/tone.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        StationDriver driver = new StationDriver();
        Activity activity = driver.openFromLauncher(StationDriver.P + station);

        View info = trackInfo(activity, driver.row(2));
        assertEquals(title, text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Chooses "Track info" in the row's context menu and waits for the info dialog. */
    private static View trackInfo(Activity station, View row) throws Exception {
        ContextMenu menu = new ContextMenuBuilder(station);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                station.onContextItemSelected(menu.getItem(i));
            }
        }
        for (int wait = 0; wait < 200; wait++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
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
