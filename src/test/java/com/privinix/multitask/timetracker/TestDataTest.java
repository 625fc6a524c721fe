/*
 * Robolectric tests that fill the app's database through its own menus, then read
 * MultiTaskTimeTrackerApplication.tasks back after AppHarness.restart. One test sets the range
 * sliders on FillTestDataActivity, presses its button and waits for the progress bar to go. It
 * then checks every task's counts and log times against the picked ranges. The other test loads
 * the demo set in English and in Russian, clearing the database in between. setUp calls
 * AppHarness.newProcess before each test, and tearDown puts back the default locale, because the
 * demo test changes it for the whole JVM.
 */
package com.privinix.multitask.timetracker;

import android.view.View;

import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.ManualTimeLog;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.ui.activity.FillTestDataActivity;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestDataTest {

    /**
     * Read when the test object is built, before any test body runs, so it holds the default that
     * tearDown restores.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        AppHarness.newProcess();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void generatedDataFollowsThePickedRanges() {
        MainActivity main = AppHarness.startMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        FillTestDataActivity screen = AppHarness.startNext(main, FillTestDataActivity.class).get();
        // The assertions treat each picked maximum as exclusive: 3 to 6 tasks passes only for 3, 4
        // or 5, and 1 to 4 subtasks also lets a task have none.
        range(screen, R.id.taskCount, 3, 6);
        range(screen, R.id.subtaskCount, 1, 4);
        range(screen, R.id.autoLogsCount, 2, 5);
        range(screen, R.id.manualLogsCount, 1, 3);
        range(screen, R.id.period, -30, 0);
        View progressBar = screen.findViewById(R.id.progressBar2);

        screen.findViewById(R.id.button).performClick();
        // The bar must show right after the click; the test takes its turning GONE as the end of
        // generation.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        AppHarness.waitFor("generated", () -> progressBar.getVisibility() == View.GONE);

        AppHarness.restart();
        long now = System.currentTimeMillis() / 1000;
        List<Task> tasks = MultiTaskTimeTrackerApplication.tasks;
        assertTrue(tasks.size() >= 3 && tasks.size() < 6);
        for (Task task : tasks) {
            int subTasks = task.getSubTasks().size();
            assertTrue(subTasks == 0 || subTasks >= 1 && subTasks < 4);
            // A copy, so the subtask logs added next stay out of the task's own list; the 2 to 4
            // auto-log range is checked against the task and its subtasks together.
            List<AutoTimeLog> autoTimeLogs = new ArrayList<>(task.getAutoTimeLogs());
            for (com.privinix.multitask.timetracker.beans.SubTask subTask : task.getSubTasks()) {
                autoTimeLogs.addAll(subTask.getAutoTimeLogs());
            }
            assertTrue(autoTimeLogs.size() >= 2 && autoTimeLogs.size() < 5);
            assertTrue(task.getManualTimeLogs().size() >= 1 && task.getManualTimeLogs().size() < 3);
            for (AutoTimeLog log : autoTimeLogs) {
                // The lower bound is 30 days back with 60 seconds of slack: with now = 3,000,000
                // it is 3,000,000 - 2,592,000 - 60 = 407,940.
                assertTrue(log.getTimeStart() >= now - 30 * 86400 - 60 && log.getTimeStart() < now);
            }
            for (ManualTimeLog log : task.getManualTimeLogs()) {
                assertTrue(log.getAddTime() >= now - 30 * 86400 - 60 && log.getAddTime() < now);
            }
        }
    }

    @Test
    public void demoDataFollowsTheLanguageAndClearingEmptiesTheDatabase() {
        MainActivity main = AppHarness.startMain();
        shadowOf(main).clickMenuItem(R.id.action_base_demo);
        assertEquals("New design for site", demoTitles().get(0));
        assertEquals(5, demoTitles().size());

        Locale.setDefault(new Locale("ru"));
        shadowOf(AppHarness.startMain()).clickMenuItem(R.id.action_clear_db);
        AppHarness.restart();
        assertTrue(MultiTaskTimeTrackerApplication.tasks.isEmpty());

        shadowOf(AppHarness.startMain()).clickMenuItem(R.id.action_base_demo);
        assertEquals("Новый дизайн для сайта", demoTitles().get(0));
    }

    /**
     * Restarts, then sorts a copy of the loaded tasks by ascending position and returns their
     * titles, leaving the application's own list in its order.
     */
    private static List<String> demoTitles() {
        AppHarness.restart();
        List<Task> tasks = new ArrayList<>(MultiTaskTimeTrackerApplication.tasks);
        tasks.sort((a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
        List<String> titles = new ArrayList<>();
        for (Task task : tasks) {
            titles.add(task.getTitle());
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    private static void range(FillTestDataActivity screen, int id, int min, int max) {
        // Unchecked cast: each id passed in must name a RangeSeekBar of Integer values; the
        // minimum is set before the maximum.
        RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) screen.findViewById(id);
        bar.setSelectedMinValue(min);
        bar.setSelectedMaxValue(max);
    }
}
