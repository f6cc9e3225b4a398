/*
 * Checks Playlist's navigation at both ends under each repeat mode, that shuffle covers every
 * track, that identity is by id alone, and the expandability check on resource arrays. Playlists
 * are built in memory through PlaylistExpander, and a wrapped context supplies made-up arrays
 * where resources matter.
 */
package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the stations rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds an in-memory playlist in which each uri also serves as its own title and description,
     * and every track has type "file".
     */
    private static Playlist playlist(String id, Playlist.RepeatMode repeatMode, String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "title");
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        expander.repeatMode = repeatMode;
        return expander.expand(uris, uris, uris, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        // With repeat OFF, the first manual next on a new playlist lands on index 0, and previous
        // at index 0 returns false and leaves the index at 0.
        Playlist off = playlist("p", Playlist.RepeatMode.OFF, "a", "b", "c");
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // At the last index with OFF, an automatic advance fails and the index stays at 2.
        assertFalse(off.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = playlist("p", Playlist.RepeatMode.ALL_TRACKS, "a", "b", "c");
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next moves from 2 to 0, and previous moves from 0 back to 2.
        assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = playlist("p", Playlist.RepeatMode.ONE_TRACK, "a", "b", "c");
        one.setCurrentIndex(2);
        // ONE_TRACK repeats only on an automatic advance and stays at 2; a manual next still moves
        // on, wrapping from 2 to 0.
        assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnce() {
        Playlist shuffled = playlist("p", Playlist.RepeatMode.OFF, "a", "b", "c", "d", "e");
        // The field is set directly after build, and next() reads it from then on.
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        // With repeat OFF the loop ends once next returns false; five distinct indexes in the set
        // show that all five tracks were reached before then.
        while (shuffled.next(Playlist.AdvanceReason.MANUAL)) {
            seen.add(shuffled.getCurrentIndex());
        }
        assertEquals(5, seen.size());
    }

    @Test
    public void sameStationPlaylistWhateverItsTracks() {
        Playlist a = playlist("station", Playlist.RepeatMode.OFF, "a", "b");
        // Only the id decides: the same id with other tracks counts as the same playlist, while
        // the same tracks under another id do not.
        assertTrue(a.isSameAs(playlist("station", Playlist.RepeatMode.OFF, "a", "c")));
        assertFalse(a.isSameAs(playlist("other", Playlist.RepeatMode.OFF, "a", "b")));
    }

    @Test
    public void listsWithARemoteTrackAreExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // The Radio257231 arrays count as expandable; the second list, with only an asset and a
        // local path, does not.
        assertTrue(Playlist.isExpandable(context, R.array.Radio257231_track_types, R.array.Radio257231_track_files));
        // The ids 1 and 2 only select the made-up arrays that arrays() serves.
        assertFalse(Playlist.isExpandable(arrays(context, new String[] {"asset", "file"},
                new String[] {"a.mp3", "/sdcard/a.mp3"}), 1, 2));
    }

    // A context whose array 1 holds the given types and array 2 the given files.
    private static Context arrays(final Context base, final String[] types, final String[] files) {
        // Keeps the real assets, display metrics and configuration, so only getStringArray behaves
        // differently.
        final Resources real = base.getResources();
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Id 1 gives the types; every other id, 2 included, gives the files.
                return id == 1 ? types : files;
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
