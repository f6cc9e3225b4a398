/*
 * Builds one AudioService per test, with an AudioCacheService registered to answer its bind. Every
 * local broadcast is recorded in events as NAME or NAME:STATE, and playback is driven by intents
 * sent through the controller, each followed by a main-looper idle. Playlists come from
 * Playlist.PlaylistExpander, with one type for all tracks and titles "Track 0", "Track 1" and so
 * on. Assertions compare the recorded event order, the service's getters and the playlist's own
 * state.
 */
package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The playback service driven by the intents the stations send, as a bound station sees it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev661033.app964542.";
    /**
     * No StreamHost is started in this class; the shadow player answers for this address through
     * the media info provider.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bindService() {
        StationDriver.forgetReceivers();
        // Every data source reports a 5000 ms duration and no preparation delay, which is why the
        // end-of-track test advances time by 5100 ms for each track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the broadcast prefix, so STATE_CHANGED with STATE Playing is stored as
                // "STATE_CHANGED:Playing".
                String name = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                events.add(state != null ? name + ":" + state : name);
            }
        }, filter);
        // the audio cache the service binds
        Intent cache = new Intent(app, AudioCacheService.class);
        // Registers the binder of a created AudioCacheService for the cache intent, so the
        // service's bind to the cache is answered.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(cache,
                cache.getComponent(), Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind returns a ServiceBinder, and its serviceRef gives the instance that the tests
        // call directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    private static Playlist playlist(String folder, String type, String... uris) {
        // Activity000 becomes the playlist id; the notification test expects it as the activity to
        // reopen.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + "Activity000", "Station");
        expander.path = folder;
        String[] types = new String[uris.length];
        Arrays.fill(types, type);
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
        }
        return expander.expand(uris, titles, titles, types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out of the intent, which is how pause, stop and next
        // are sent.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // The start id is always 1; the idle then delivers broadcasts and posted player callbacks
        // before the caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(Playlist playlist, int trackIndex) {
        // The playlist is set before the action is sent, so the PLAY intent's track index refers
        // to this list.
        service.setPlaylist(playlist);
        service.playerType = 3;
        send(service.getPlayAction(), trackIndex);
    }

    @Test
    public void streamPlaysThroughPreparingToPlaying() {
        play(playlist(null, "stream", STREAM), 0);

        // The order matters: Preparing comes before the track change, and POSITION_CHANGED follows
        // Playing.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "STATE_CHANGED:Playing", "POSITION_CHANGED"), events);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Track 0", service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent must reopen the playlist's activity with
        // fromNotification set.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Activity000", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseAndResumeKeepThePosition() {
        Playlist playlist = playlist(null, "file", "http://127.0.0.1:8765/audio/tone.wav");
        play(playlist, 0);
        // Advances simulated time by one second, so the position read after pausing is at least
        // 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        int paused = service.getPosition();
        assertTrue(paused >= 1000);

        events.clear();
        // Resuming with index 0, the track that was paused, emits only Playing and a position
        // update and keeps the position instead of preparing again.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing", "POSITION_CHANGED"), events);
        assertEquals(paused, service.getPosition());
    }

    @Test
    public void stopReleasesTheTrack() {
        play(playlist(null, "stream", STREAM), 0);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // -1 is the position reported when there is no track.
        assertEquals(-1, service.getPosition());
        assertTrue(events.contains("STATE_CHANGED:Stopped"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAtTheEndOfTheList() {
        Playlist playlist = playlist(null, "file", "http://h/a.mp3", "http://h/b.mp3");
        play(playlist, 1);

        events.clear();
        // At the last track with the default repeat mode, next is ignored: the index stays 1 and
        // no broadcast is sent.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(events.isEmpty());

        // With ALL_TRACKS, next wraps from index 1 to 0 and starts that track.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("http://h/a.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void endedTrackAdvancesAndTheLastOneStops() {
        Playlist playlist = playlist(null, "file", "http://h/a.mp3", "http://h/b.mp3");
        play(playlist, 0);

        // 5100 ms passes the first track's 5000 ms end, so completion moves to index 1 and
        // playback continues; the second end stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadedTrackWaitsForItsPlaylistToLoad() {
        Intent load = new Intent(app, PlaylistManagerStandIn.class);
        // The intent carries only a playlist id and a load PendingIntent, with no playlist, so the
        // service fires the loader and stays stopped.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Activity000")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The most recently started service must be the one that the load PendingIntent names.
        assertEquals(PlaylistManagerStandIn.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        assertTrue(service.isStopped());

        // onPlaylistLoaded is static; the waiting service then plays TRACK_INDEX 1 from the
        // delivered list, which is b.mp3.
        AudioService.onPlaylistLoaded(playlist(null, "file", "http://h/a.mp3", "http://h/b.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://h/b.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    /** The manager the load intent names; never started here. */
    public static class PlaylistManagerStandIn extends android.app.IntentService {
        public PlaylistManagerStandIn() {
            super("load");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
        }
    }

    @Test
    public void assetTrackPlaysFromThePlaylistFolder() {
        // The "audio" folder and the "asset" type make tone.wav a name inside that folder; the
        // service plays it and sends no ERROR broadcast.
        play(playlist("audio", "asset", "tone.wav"), 0);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertFalse(events.contains("ERROR"));
    }
}
