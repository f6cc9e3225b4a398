/*
 * A smoke run rather than a check. It resolves the package's LAUNCHER activity, builds it with
 * Robolectric, drains the main looper and prints the visible text views as an indented tree.
 * launch brackets all of this with StreamHost start and stop, and an optional station is opened
 * through StationDriver and printed the same way. main sets Robolectric's jar property, runs this
 * class through JUnitCore and turns the result into the exit code.
 */
package com.mivorio.dev661033.app964542;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a unit test (name does not match surefire's default includes): starts the app's LAUNCHER activity
 * under Robolectric and prints what is on screen. The stream host stand-in (StreamHost, port from
 * -Dstreamhost.port, default 8765) runs meanwhile. With -Dstation=RadioNNNNNN it then taps that
 * station in the launcher, lets it play for two seconds and prints its screen.
 *   mvn -q test -Dtest=AppLauncher [-Dstation=Radio257231]
 *   or: main() below, e.g. via exec:java / exec:exec on the test class path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The host is stopped in finally, so it is stopped even when launching or printing the
        // screen throws.
        StreamHost host = StreamHost.start();
        try {
            launchWithHost();
        } finally {
            host.stop();
        }
    }

    private void launchWithHost() throws Exception {
        // setPackage limits the query to this app; when several activities declare LAUNCHER, the
        // first one returned is used.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("no LAUNCHER activity in manifest");
        String name = found.get(0).activityInfo.name;
        System.out.println("LAUNCHER activity: " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setClassName points the launch intent at the resolved activity, so the activity receives
        // the same action and category; setup drives it through creation and resume.
        Activity a = Robolectric.buildActivity(cls, main.setClassName(RuntimeEnvironment.getApplication(), name))
                .setup().get();
        // Runs the messages posted during setup, so the printed screen shows their effects.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("title: " + a.getTitle());
        dump(a.getWindow().getDecorView(), 0);

        String station = System.getProperty("station");
        if (station != null && station.length() > 0) {
            StationDriver driver = new StationDriver();
            // The station class name is built from the launcher's package, so -Dstation must be
            // the simple class name only.
            Activity opened = driver.openFromLauncher(a.getPackageName() + "." + station);
            driver.idleFor(2000);
            System.out.println("opened: " + opened.getTitle());
            dump(opened.getWindow().getDecorView(), 0);
        }
    }

    private static void dump(View v, int depth) {
        // A view that is not visible is skipped along with its whole subtree. TextViews and their
        // subclasses are printed only when their text is non-empty, indented two spaces for each
        // level of depth.
        if (v.getVisibility() != View.VISIBLE) return;
        String pad = "  ".repeat(depth);
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(pad + v.getClass().getSimpleName() + ": " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    /** Plain main(): runs the JUnit runner on this class. */
    public static void main(String[] args) {
        // The property is set only when absent, so a value passed with -D still wins; it is set
        // here, before the runner is created.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // Failure traces go to stderr, and the exit status is 0 only when every test passed.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
