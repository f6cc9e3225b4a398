/*
 * Runs each playlist manager service through its load, expand, save and cancel actions under
 * Robolectric, once per manager class found in the manifest. Each test first prepares either the
 * playlist file in the app's files directory or the manager's current playlist. It then starts the
 * service through run, which drains the IntentService worker looper and then the main looper. Last
 * it checks the local broadcasts in arrival order, plus the status and current playlist read back
 * through static methods found by signature. setUp clears the current playlist and registers a
 * fresh receiver, so each test starts with no playlist and an empty broadcast list.
 */
package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each playlist manager action, started with the intent a station sends, for every manager the
 * manifest declares. The managers share the action, extra and broadcast names; their static
 * accessors (status, current playlist, load intent) differ in name and are found by signature.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<Object[]> stations() throws Exception {
        List<Object[]> stations = new ArrayList<Object[]>();
        // Reads the manifest as plain text and takes the digits of every
        // ".RadioN_PlaylistManager\"" entry. For example,
        // android:name=".Radio257231_PlaylistManager" gives the parameter "257231" and the test
        // name Radio257231. The path is relative, so the tests must run from the module directory.
        // A manifest with no match gives no tests, and a repeated entry gives a repeated run.
        Matcher m = Pattern.compile("\\.Radio(\\d+)_PlaylistManager\"").matcher(new String(
                Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8));
        while (m.find()) {
            stations.add(new Object[] {m.group(1)});
        }
        return stations;
    }

    /**
     * Extras of every manager share EXTRA as prefix, e.g. EXTRA + "FILENAME", while actions and
     * broadcasts use the per-station prefix.
     */
    private static final String PACKAGE = "com.mivorio.dev661033.app964542";
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
    /**
     * Milliseconds; the tests age a file by ONE_DAY minus or plus HOUR (23 or 25 hours) so that it
     * falls on either side of the one-day limit.
     */
    private static final long ONE_DAY = 86400000L;
    private static final long HOUR = 3600000L;

    private final String station;
    private final String prefix;
    private final String file;
    /**
     * Broadcast intents in the order the main looper delivered them; assertBroadcasts and the
     * index-0 lookups depend on that order.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;
    private Class<? extends Service> manager;

    public PlaylistManagerTest(String station) {
        this.station = station;
        this.prefix = PACKAGE + ".Radio" + station + ".PlaylistManager";
        this.file = "Radio" + station + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        StationDriver.forgetReceivers();
        context = RuntimeEnvironment.getApplication();
        // Fails with ClassNotFoundException when the manifest names a manager that has no class.
        manager = (Class<? extends Service>) Class.forName(PACKAGE + ".Radio" + station + "_PlaylistManager");
        // The manager's current playlist is held behind static accessors, so a value left by an
        // earlier test is cleared here.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + ".broadcast." + name);
        }
        // An intent filter matches only if it holds every category the broadcast carries, so the
        // default category is added alongside the five broadcast actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // Without a maximum age in the intent a file up to a day old is taken.
    @Test
    public void loadFreshFile() throws Exception {
        Playlist saved = savedPlaylist();
        // 23 hours old, just under the one-day limit that applies when the intent gives no maximum
        // age.
        age(ONE_DAY - HOUR);
        run(intent("LOAD"));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals(saved.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        assertSameTracks(saved, getCurrentPlaylist());
    }

    @Test
    public void loadStaleFile() throws Exception {
        savedPlaylist();
        // 25 hours old, one hour past the limit, so the plain LOAD intent reports STALE and sets
        // no playlist.
        age(ONE_DAY + HOUR);
        run(intent("LOAD"));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(getCurrentPlaylist());
        // the manager's own load intent (maximum age 0) takes a file of any age
        broadcasts.clear();
        // The same file is read again through the manager's own load intent, which accepts a file
        // of any age.
        run(loadIntent());
        assertBroadcasts("PLAYLIST_LOADED");
    }

    @Test
    public void loadMissingFile() throws Exception {
        // No file was written, so the load ends with NOT_FOUND both in the broadcast and in the
        // stored status.
        run(loadIntent());
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", status());
    }

    // A file that is not JSON ends the load with ERROR_LOADING.
    @Test
    public void loadCorruptFile() throws Exception {
        // Writes straight to the path the manager reads, so the file exists but fails to parse.
        Files.write(context.getFileStreamPath(file).toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        run(loadIntent());
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void expandThenSave() throws Exception {
        // the template a station hands over before it asks for the expansion
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        // Path, expand mode and id as a station fills them in; build() yields a playlist that
        // holds no tracks until EXPAND fills them from the resource arrays.
        template.path = "Radio" + station + "/radio_playlist_964542_661033_" + station;
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        template.id = PACKAGE + ".Radio" + station;
        setCurrentPlaylist(template.build());
        Intent intent = intent("EXPAND");
        // The track arrays travel as resource ids; array() resolves them by name, and a missing
        // name gives 0.
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        // With this flag the manager saves after expanding, which is why PLAYLIST_EXPANDED is
        // followed by PLAYLIST_SAVED and the status ends as SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(intent);
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("SAVED", status());
        Playlist expanded = getCurrentPlaylist();
        assertEquals(template.id, expanded.id);
        // One track per entry of the files array, checked against the resource itself rather than
        // a fixed count.
        assertEquals(context.getResources().getStringArray(array("files")).length, expanded.size());
        assertSameTracks(expanded, readFile());
    }

    // A downloaded track of the playlist asked to play before the expansion plays from the expanded playlist.
    @Test
    public void expandStartsThePendingTrack() throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.id = PACKAGE + ".Radio" + station;
        setCurrentPlaylist(template.build());
        // Every media source reports a duration of 600000 ms (ten minutes) and a preparation delay
        // of 0, so playback can start while the loopers are idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Binds AudioCacheService to a created instance, so a bindService call for this intent
        // connects to that service's binder.
        Intent cache = new Intent(context, AudioCacheService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(cache,
                cache.getComponent(), Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
        // The audio service is told to play the template's id while the playlist is still empty;
        // the expansion must start that pending play.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.withIntent(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, template.id)).startCommand(0, 1);
        Intent intent = intent("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        run(intent);
        // After EXPAND the audio service is playing, and its current item is track 0 of the
        // expanded playlist.
        assertTrue(audio.get().isPlaying());
        assertEquals(getCurrentPlaylist().getItem(0).uri, audio.get().getCurrentItem().uri);
        // Destroys the audio service so that it does not carry over to the next test.
        audio.destroy();
    }

    @Test
    public void saveCurrentPlaylist() throws Exception {
        Playlist playlist = resourcePlaylist();
        // A non-zero index checks that SAVE writes the current position as well as the tracks.
        playlist.setCurrentIndex(1);
        setCurrentPlaylist(playlist);
        run(intent("SAVE"));
        assertBroadcasts("PLAYLIST_SAVED");
        assertEquals("SAVED", status());
        Playlist read = readFile();
        assertSameTracks(playlist, read);
        assertEquals(1, read.getCurrentIndex());
    }

    @Test
    public void cancelStopsTheLoad() throws Exception {
        savedPlaylist();
        // Both intents are queued, with start ids 1 and 2, before the worker looper runs. CANCEL
        // therefore arrives while the LOAD is still pending, and the load ends with ERROR and
        // CANCELLED_LOADING.
        ServiceController<? extends Service> controller = run(intent("CANCEL"), loadIntent());
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_LOADING", status());
        assertNull(getCurrentPlaylist());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    // No playlist to expand or save, no file name to load: each action reports its error.
    @Test
    public void errorsAreBroadcast() throws Exception {
        // Each run starts a new service; status() reads the stored status, and each action
        // overwrites it.
        run(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", status());
        run(intent("SAVE"));
        assertEquals("ERROR_SAVING", status());
        // The FILENAME extra is replaced with an empty name, which leaves the load nothing to
        // open.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", status());
        assertBroadcasts("ERROR", "ERROR", "ERROR");
    }

    // Starts the manager with the intents, then waits for its worker thread and the broadcasts.
    private ServiceController<? extends Service> run(Intent... intents) throws Exception {
        // Start ids count up from 1 as the system assigns them, because stopSelf(startId) stops an
        // IntentService only when its id is the newest one. isStoppedBySelf in cancelStopsTheLoad
        // depends on that.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // IntentService keeps its worker looper in a private field; idling that looper runs every
        // queued intent on this thread before the assertions.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(controller.get())).idle();
        // LocalBroadcastManager delivers through a handler on the main looper, so broadcasts sent
        // by the worker reach the receiver only once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private Intent intent(String action) {
        // Explicit intent to the manager class. For station 257231 the action is the package +
        // ".Radio257231.PlaylistManager.action.LOAD", and the extra carries this station's file
        // name.
        Intent intent = new Intent(prefix + ".action." + action, null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        return intent;
    }

    private Intent loadIntent() throws Exception {
        // The manager's static method taking (Context, String) and returning Intent, called with
        // this station's file name.
        return (Intent) staticMethod(Intent.class, Context.class, String.class).invoke(null, context, file);
    }

    private void age(long millis) {
        // Backdates the file's modification time from now; for example, age(ONE_DAY - HOUR) sets
        // it 82,800,000 ms back.
        context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - millis);
    }

    // The managers take any station's track arrays; Radio257231's serve for all.
    private int array(String name) {
        // For example, "files" resolves to the array Radio257231_track_files; the result is 0 when
        // no such array exists.
        return context.getResources().getIdentifier("Radio257231_track_" + name, "array", PACKAGE);
    }

    private Playlist resourcePlaylist() {
        // The same four Radio257231 arrays that the EXPAND intents pass, built here without going
        // through the manager.
        return new Playlist.PlaylistExpander(PACKAGE + ".Radio" + station, "folder")
                .withResources(context, array("files"), array("titles"), array("descriptions"), array("types")).build();
    }

    private Playlist savedPlaylist() throws Exception {
        Playlist playlist = resourcePlaylist();
        // Written with the same loader and file name the manager reads, so the manager sees it as
        // its own saved playlist.
        new Playlist.PlaylistLoader(playlist).save(context, file);
        return playlist;
    }

    private Playlist readFile() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reads the file independently of the manager, to check what the manager actually wrote.
        loader.load(context, file);
        return loader.getPlaylist(context);
    }

    private String status() throws Exception {
        // PlaylistStatus's static method taking a ContextWrapper; String.valueOf turns the status
        // into its name, or "null" when none is stored.
        return String.valueOf(staticMethod(PlaylistStatus.class, android.content.ContextWrapper.class).invoke(null, context));
    }

    /** The same id and the same saved tracks, as the playlist file holds them. */
    private void assertSameTracks(Playlist expected, Playlist actual) throws Exception {
        // Compares the JSON that the loader would write, so the id and the saved fields of every
        // track must match, in order.
        assertEquals(Playlist.PlaylistLoader.toJson(expected).toString(), Playlist.PlaylistLoader.toJson(actual).toString());
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // The filter admits only this manager's prefix, so cutting it off leaves the short
            // name, e.g. "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring((prefix + ".broadcast.").length()));
        }
        assertEquals(Arrays.asList(names), actions);
    }

    private Playlist getCurrentPlaylist() throws Exception {
        // The only static method with no parameters that returns Playlist, expected to give the
        // current playlist.
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // The static void method taking a Playlist; a null argument clears the current playlist.
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    // The manager's static method of this signature, whatever its name.
    private Method staticMethod(Class<?> returns, Class<?>... parameters) {
        // Matches on static modifier, return type and exact parameter types, whatever the name.
        // getDeclaredMethods has no fixed order, so each signature used here must occur once in a
        // manager.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                // The method may be private, so access is forced before it is returned.
                method.setAccessible(true);
                return method;
            }
        }
        // Fails the test, naming the manager and the signature, rather than returning null.
        throw new AssertionError(manager.getSimpleName() + " has no static " + returns.getSimpleName() + " method of " + Arrays.toString(parameters));
    }
}
