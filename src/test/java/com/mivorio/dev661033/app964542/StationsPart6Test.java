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
 * Stations of part 6 whose track info of a file shows its artist, album and year (the first
 * station shows none of them); the title is the file's own title tag, or the track's title.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsPart6Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"Radio257291", "Tagged"}, {"Radio257293", "Tagged"},
                {"Radio257295", "Tagged"}, {"Radio257296", "Tone"}, {"Radio257297", "Tagged"},
                {"Radio257298", "Tagged"}, {"Radio257315", "Tagged"}});
    }

    private final String station;
    private final String title;

    public StationsPart6Test(String station, String title) {
        this.station = station;
        this.title = title;
    }

    @Test
    public void trackInfoOfATaggedFileShowsArtistAlbumAndYear() throws Exception {
        String file = "http://127.0.0.1:8765/audio/tone.wav";
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        StationDriver driver = new StationDriver();
        Activity activity = driver.openFromLauncher(StationDriver.P + station);

        // "Track info" in the context menu of row 2, the remote file
        ContextMenu menu = new ContextMenuBuilder(activity);
        driver.row(2).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        Dialog dialog = null;
        for (int wait = 0; wait < 200 && !(dialog instanceof AlertDialog && dialog.isShowing()); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals(title, text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
