/*
 * Gives one test instance per station activity that the manifest declares, and each test makes its
 * own StationDriver, so no binder, receiver or activity is shared between stations. stations()
 * runs once before the instances are built, and its strings reach the constructor through the
 * runner's Parameters. Both tests open the station from the launcher, play row 0, and then check
 * the screen and the shared AudioService.
 */
package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every station the manifest declares (each activity but the launcher), opened from the launcher:
 * it lists its tracks and plays the first one tapped. A station joins by its manifest entry alone.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        // The manifest is read by a path relative to the working directory, so the tests must run
        // from the module's root folder.
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        List<Object[]> stations = new ArrayList<Object[]>();
        for (int i = 0; i < activities.getLength(); i++) {
            // A relative name loses its leading dot, so ".Radio257262" becomes "Radio257262",
            // which StationDriver.P turns back into a full class name.
            String name = ((Element) activities.item(i)).getAttribute("android:name").replaceFirst("^\\.", "");
            // Only the exact name Activity000 is left out; every other activity counts as a
            // station.
            if (!name.equals("Activity000")) {
                stations.add(new Object[] {name});
            }
        }
        return stations;
    }

    private final String station;

    public StationTest(String station) {
        this.station = station;
    }

    @Test
    public void opensFromLauncherListsTracksAndPlaysTheFirst() throws Exception {
        StationDriver driver = new StationDriver();
        driver.openFromLauncher(StationDriver.P + station);
        // The expected titles come from an array resource named station + "_track_titles". If the
        // station has no such array, getIdentifier gives 0 and getStringArray throws.
        String[] titles = driver.app.getResources().getStringArray(driver.app.getResources()
                .getIdentifier(station + "_track_titles", "array", driver.app.getPackageName()));
        assertEquals(titles.length, ((android.support.v7.widget.RecyclerView) driver.activity().findViewById(R.id.recycler))
                .getAdapter().getItemCount());
        // row(0) lays the list out first, because before that pass there is no view holder to
        // read.
        assertEquals(titles[0], ((TextView) driver.row(0).findViewById(R.id.row_title)).getText().toString());

        driver.row(0).performClick();
        // The tap starts the playback service; run delivers that start so the service is playing
        // before the assertions.
        driver.run();
        assertTrue(driver.service.isPlaying());
        assertEquals(titles[0], driver.service.getCurrentItem().title);
        // The title view must show exactly what the service reports as its now-playing text.
        assertEquals(driver.service.getNowPlayingText(), driver.text(R.id.track_title));
    }

    @Test
    public void indicatorsCycleRepeatAndTurnShuffleOnAndOff() throws Exception {
        StationDriver driver = new StationDriver();
        driver.openFromLauncher(StationDriver.P + station);
        driver.row(0).performClick();
        driver.run();
        // Three clicks are expected to go from the starting mode through ONE_TRACK and ALL_TRACKS
        // back to OFF, so the repeat cycle must be exactly these three in this order.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            driver.click(R.id.indicator_repeat);
            assertEquals(mode, driver.service.getPlaylist().repeatMode);
        }
        // Two clicks check that shuffle toggles on and then back off.
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.service.getShuffleMode());
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.service.getShuffleMode());
    }
}
