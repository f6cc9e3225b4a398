/*
 * Builds one Robolectric setup per instance and drives the app the way a user would. The
 * constructor creates the single AudioService that every station binds to, and its binder mappings
 * make bindService calls from activities return that live object. open and openFromLauncher
 * replace controller, so activity, row, text and the click helpers always act on the activity
 * opened last. Every action ends in run, which drains the main looper and the started-service
 * queue in turn. Tests read results from service, the same object the stations talk to.
 */
package com.mivorio.dev661033.app964542;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app under Robolectric as a device would, for the tests and AppLauncher: opens a station
 * from the launcher, binds it to the playback service, and runs the services it starts (the
 * playback service and the playlist managers) until nothing is left to do. Robolectric itself
 * only records started services and has no audio, so every data source plays as a 10-minute track.
 */
public class StationDriver {
    /**
     * Package prefix with its trailing dot; a station name appended to it gives a class name, for
     * example P + "Radio257262".
     */
    static final String P = "com.mivorio.dev661033.app964542.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final AudioService service;
    ActivityController<? extends Activity> controller;

    public StationDriver() {
        // Cleared before the service below or any activity exists, so the first getInstance call
        // on the support manager creates a fresh one and every receiver of this test registers
        // with it.
        forgetReceivers();
        // MediaInfo takes the duration and then the preparation delay, so every source lasts
        // 600000 ms and prepares with no delay, whatever its URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent cache = new Intent(app, AudioCacheService.class);
        // This mapping applies only to an intent equal to cache, and the binder comes from an
        // AudioCacheService that was created and never started.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, start).create();
        // The binder returned by onBind must be a ServiceBinder, or the cast fails. serviceRef is
        // what gives the assertions the AudioService instance itself.
        service = (AudioService) ((ServiceBinder) audio.get().onBind(start)).serviceRef.get();
        // every other bind is a station binding the playback service
        shadowOf(app).setComponentNameAndServiceForBindService(start.getComponent(), audio.get().onBind(start));
    }

    /**
     * Robolectric keeps the support library's LocalBroadcastManager from test to test, with the
     * receivers of earlier tests' activities still registered; each test starts with a new one.
     */
    static void forgetReceivers() {
        try {
            // mInstance is the manager's private static singleton, and set(null, null) clears a
            // static field. If the support library renames the field, getDeclaredField throws and
            // the AssertionError below fails the test at once.
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the launcher, taps the station's row (its manifest label) and opens what that starts. */
    public Activity openFromLauncher(String stationClass) throws Exception {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // The label comes from the manifest entry of stationClass, which is the same text the
        // launcher is expected to show for the row.
        CharSequence label = app.getPackageManager().getActivityInfo(
                new android.content.ComponentName(app, stationClass), 0).loadLabel(app.getPackageManager());
        ListView list = (ListView) launcher.findViewById(R.id.station_list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Items are compared through String.valueOf, so the adapter's items must render as the
            // label; only the first matching row is clicked.
            if (label.toString().equals(String.valueOf(rows.getItem(i)))) {
                // The view argument is null and the id equals the position; this only works while
                // the launcher's click listener uses neither the view nor the id.
                list.performItemClick(null, i, i);
                // getNextStartedActivity removes the intent from Robolectric's queue. If the click
                // started nothing, it gives null, and open fails on getComponent.
                return open(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new AssertionError("the launcher does not list " + label);
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) throws Exception {
        // The class is loaded by the component's class name, so the intent must be explicit; an
        // implicit intent has no component and fails here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, postCreate, resume and visible. The
        // previous activity is not destroyed here, which is why the tests pause, stop and destroy
        // it themselves.
        controller = Robolectric.buildActivity(cls, intent).setup();
        run();
        return controller.get();
    }

    public Activity activity() {
        return controller.get();
    }

    /** Delivers what is posted and the services started, in order, until nothing is left. */
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Posted work runs first, because that work is what starts the services the loop below
        // picks up.
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass takes one started intent, handles it, then idles again so results posted to
        // the main thread can run and start more services. The loop ends only when the queue is
        // empty. Intents for any other service class are taken off the queue and dropped.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            if (cls == AudioService.class) {
                // Every start goes to the same controller, so one AudioService sees all commands;
                // the flags are 0 and the startId is always 1.
                audio.withIntent(next).startCommand(0, 1);
            } else if (cls.getSimpleName().endsWith("_PlaylistManager")) {
                // Each intent gets a new manager instance that is destroyed right after its one
                // intent, so no manager state carries over from one intent to the next.
                IntentServiceController<? extends IntentService> manager =
                        Robolectric.buildIntentService((Class<? extends IntentService>) cls, next).create();
                manager.handleIntent();
                manager.destroy();
            }
        }
    }

    /** Lets time pass on the main thread (players, tickers, the blinking time). */
    public void idleFor(long millis) throws Exception {
        // Advancing the looper clock runs every task that falls due within millis, in time order.
        // run then handles any services those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    public void click(int viewId) throws Exception {
        activity().findViewById(viewId).performClick();
        run();
    }

    /** Chooses an item of the options menu in the toolbar. */
    public void menu(int itemId) throws Exception {
        // Flags of 0 perform the item exactly as a tap would, through the toolbar menu's own
        // callback.
        optionsMenu().performIdentifierAction(itemId, 0);
        run();
    }

    public Menu optionsMenu() {
        return ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
    }

    /** The row of the track at position, laid out as on a 480x800 screen. */
    public View row(int position) {
        RecyclerView recycler = (RecyclerView) activity().findViewById(R.id.recycler);
        // RecyclerView creates view holders only during layout. Without this measure and layout
        // pass, findViewHolderForAdapterPosition returns null, and the same happens for any row
        // that falls outside 800 px.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    public String text(int viewId) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) activity().findViewById(viewId)).getText().toString();
    }
}
