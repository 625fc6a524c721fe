/*
 * Robolectric tests of what the first and later starts of MainActivity show, each starting from
 * AppHarness.newProcess(). They check the task cards in their saved order, the screen title, the
 * drawer labels, the version name, and the ChangelogDialog fragment stored under the tag
 * "changelog".
 */
package com.privinix.multitask.timetracker;

import android.support.design.widget.NavigationView;

import com.privinix.multitask.timetracker.ui.activity.ChangelogDialog;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHarness.newProcess();
    }

    @Test
    public void mainScreenListsTheTasksInTheDatabase() {
        AppHarness.saveTask("Write report", 0);
        AppHarness.saveTask("Call back", 1);

        MainActivity activity = AppHarness.startMain();

        assertEquals("Active", activity.getTitle().toString());
        // The cards follow the order values given when saving: 0 before 1.
        assertEquals(Arrays.asList("Write report", "Call back"), AppHarness.cardTitles(activity));
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertEquals("Archive", drawer.getMenu().findItem(R.id.nav_archive).getTitle().toString());
        // versionName is a static field on the application class, so it is read without an
        // instance.
        assertEquals("1.0.0", MultiTaskTimeTrackerApplication.versionName);
    }

    @Test
    public void changelogShowsOnTheFirstStartOnly() {
        MainActivity first = AppHarness.startMain();
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag("changelog"));
        assertEquals(ChangelogDialog.class, first.getSupportFragmentManager().findFragmentByTag("changelog").getClass());

        // A restart after the first start must not add the changelog fragment again.
        MainActivity second = AppHarness.restart();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("changelog"));
    }
}
