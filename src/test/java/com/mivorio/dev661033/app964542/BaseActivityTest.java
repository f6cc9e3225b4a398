/*
 * Checks MivorioActivity's parent lookup with two local subclasses. ChildStation names its parents
 * through R.array.activity_000_classes, OrphanStation names a class that does not exist, and
 * MivorioActivity.ParentChecker must accept the first and reject the second for "material". A
 * separate test sets up the launcher and checks that its station list never contains the
 * launcher's own title.
 */
package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A station as the stations are written: its parent is the one R.array.activity_000_classes names. */
    public static class ChildStation extends MivorioActivity {
        /**
         * One checker shared by all instances, created when the class loads.
         */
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
    public void launcherDoesNotListItself() {
        // opening each station from the launcher is StationTest's
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListAdapter rows = ((ListView) launcher.findViewById(R.id.station_list)).getAdapter();
        assertTrue(rows.getCount() > 0);
        for (int i = 0; i < rows.getCount(); i++) {
            // Compares each row's string form with the launcher's title, so any row equal to the
            // launcher's own name fails the test.
            assertFalse(String.valueOf(rows.getItem(i)).equals(launcher.getTitle().toString()));
        }
    }

    @Test
    public void parentCheckerReachesOnlyDeclaredParent() {
        assertTrue(new MivorioActivity.ParentChecker().isReachable(Robolectric.setupActivity(ChildStation.class), "material"));
        assertFalse(new MivorioActivity.ParentChecker().isReachable(Robolectric.setupActivity(OrphanStation.class), "material"));
    }
}
