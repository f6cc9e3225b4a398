/*
 * Gives the app's screens a shared lifecycle. onCreate calls the setContentView() hook, then sets
 * up or hides the toolbar. onPostCreate copies the toolbar colour to the status bar, reports it to
 * onToolbarSwatchReady and queues onDelayedAdLoad on the decor view; onDestroy cancels that post.
 * Subclasses steer all of this through overridable boolean hooks, while Up navigation uses
 * findParent to locate a declared parent, and ParentChecker remembers that answer per key.
 */
package com.mivorio.dev661033.app964542;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Base activity of the app's screens: content view from the setContentView() hook, the toolbar
 * (R.id.toolbar in that layout) with its title, and Up navigation to the parent activity named by
 * getParentClassNamesArray().
 */
public class MivorioActivity extends AppCompatActivity {
    /**
     * Held in a field so that onDestroy can remove the same instance that onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, otherwise the toolbar is not found and all toolbar steps
        // are skipped.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without a toolbar skip every toolbar step here and in onPostCreate.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // Both hooks return false by default, so no Up arrow shows unless a subclass
                // overrides one of them.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Looked up again because onCreate keeps no reference to the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            // The toolbar's own colour is the swatch; -1 when its background is not a plain colour.
            Drawable background = toolbar.getBackground();
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // Window.setStatusBarColor exists only from API 21, so older devices keep their
            // default status bar.
            if (color != -1 && !getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(color);
            }
            // Called even when color is -1, so overrides must handle that value.
            onToolbarSwatchReady(color, ThemeUtils.getPrimaryColor(toolbar.getContext()));
        }
        // Posted rather than called, so onDelayedAdLoad runs in a later main-thread message after
        // creation has returned.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Removing the post keeps onDelayedAdLoad from running on a destroyed activity.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the layout of this screen; called from onCreate before the toolbar is looked up.
     */
    protected void setContentView() {
    }

    /**
     * Returning false hides the toolbar and skips the action bar, status bar and swatch steps.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A detail screen shows Up even without a reachable parent; Up then just closes it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the activity colours the status bar itself; otherwise it takes the toolbar colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gates both the Up arrow and the manifest search in onOptionsItemSelected; when it is false,
     * Up only finishes the activity.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names to search for in the manifest for the parent of this activity, first match wins.
     */
    public String[] getParentClassNamesArray() {
        // The default empty array makes findParent return null.
        return new String[0];
    }

    /**
     * Defaults to the activity title; String.valueOf turns a null title into "null".
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // Defaults to the subclass's simple class name.
        return getClass().getSimpleName();
    }

    /**
     * Called after onCreate with the toolbar's background colour (-1 if it has none) and the text
     * colour of the toolbar's theme.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Called once the screen is laid out, to load ads that were left until then.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Only sets the activity title, which the support action bar set from the toolbar displays.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * For subclasses that inflated their own menu items; the base activity adds none of its own, so
     * addDefaultItems has nothing to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // The inflater and addDefaultItems are ignored, and the call goes straight to the
        // framework method.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the Up arrow reports.
        if (item.getItemId() == android.R.id.home) {
            // The manifest is searched only when a parent is reachable; otherwise parent stays
            // null and Up just finishes.
            String parent = isParentReachable() ? findParent(this) : null;
            if (parent != null) {
                Intent up = new Intent().setClassName(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and
                // delivers the intent to it instead of stacking a new copy.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            // Finishing in both cases means Up never leaves this screen on the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the activity's parent class names that the manifest declares, or null.
     */
    static String findParent(MivorioActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // getActivityInfo throws NameNotFoundException for a component missing from
                    // the manifest, so reaching the return means it is declared. ComponentName
                    // pairs the name with this app's package, so names must be full class names.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next name
                }
            }
        }
        return null;
    }

    /**
     * Tells whether an activity's parent is declared in the manifest. The answer is kept per key,
     * so the manifest is searched once.
     */
    public static class ParentChecker {
        /**
         * Keys are chosen by callers; the first activity checked under a key fixes the answer for
         * every later activity using that key.
         */
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        /**
         * synchronized guards the HashMap, and since the manifest search runs inside the lock,
         * concurrent first calls for one key search only once.
         */
        public synchronized boolean isReachable(MivorioActivity activity, String key) {
            Boolean known = reachable.get(key);
            if (known == null) {
                known = findParent(activity) != null;
                reachable.put(key, known);
            }
            return known;
        }
    }
}
