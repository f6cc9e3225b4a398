package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A station as the stations are written: its parent is the one R.array.activity_000_classes names. */
    public static class ChildStation extends MivorioActivity {
        private static final ParentChecker CHECKER = new ParentChecker();

        @Override
        protected boolean isParentReachable() {
            return CHECKER.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }

    public static class OrphanStation extends MivorioActivity {
        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {"com.mivorio.dev661033.app964542.NoSuchActivity"};
        }
    }

    @Test
    public void launcherListsManifestStationsAndOpensTappedOne() {
        // no station is in the manifest yet: one is declared here the way the manifest would
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo station = new ActivityInfo();
        station.packageName = app.getPackageName();
        station.name = ChildStation.class.getName();
        station.nonLocalizedLabel = "Station one";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(station);

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) launcher.findViewById(R.id.station_list);
        ListAdapter rows = list.getAdapter();
        int position = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            assertFalse(String.valueOf(rows.getItem(i)).equals(launcher.getTitle().toString()));
            if ("Station one".equals(String.valueOf(rows.getItem(i)))) {
                position = i;
            }
        }
        assertTrue(position >= 0);

        list.performItemClick(null, position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ChildStation.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void parentCheckerReachesOnlyDeclaredParent() {
        assertTrue(new MivorioActivity.ParentChecker().isReachable(Robolectric.setupActivity(ChildStation.class), "material"));
        assertFalse(new MivorioActivity.ParentChecker().isReachable(Robolectric.setupActivity(OrphanStation.class), "material"));
    }

    @Test
    public void upGoesBackToLauncher() {
        ChildStation child = Robolectric.setupActivity(ChildStation.class);
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }
}
