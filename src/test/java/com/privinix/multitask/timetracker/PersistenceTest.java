/*
 * Seeds tasks, subtasks and logs into the database, starts the timer on one task through its card,
 * restarts the app, and checks that titles, subtask counts, summed times, archived status and the
 * running timer all come back from storage.
 */
package com.privinix.multitask.timetracker;

import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;
import com.privinix.multitask.timetracker.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    /**
     * Epoch seconds fixed when the test object is made; every seeded log time is relative to it.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() {
        AppHarness.newProcess();
    }

    @Test
    public void tasksSubtasksLogsAndTheRunningTimerComeBackAfterARestart() {
        Task design = AppHarness.saveTask("Design", 0);
        AppHarness.saveSubTasks(design, "Sketch", "Review");
        AppHarness.saveAutoLog(design.getId(), "Review", now - 3600, 600);
        Task report = AppHarness.saveTask("Report", 1);
        // An empty subtask id makes this the task's own log.
        AppHarness.saveAutoLog(report.getId(), "", now - 3600, 300);
        // Report totals 300 - 60 = 240 seconds before its timer starts.
        AppHarness.saveManualLog(report.getId(), now - 100, -60);
        Task old = AppHarness.saveTask("Old", 2);
        old.setStatus(Task.STATUS_ARCHIVED);
        // An archived task stays in tasksMap but is left out of the card titles checked after the
        // restart.
        old.saveToDb();

        MainActivity main = AppHarness.restart();
        // Card 1 is Report, since Design has position 0; tapping its timer opens a log that is
        // left running.
        AppHarness.card(main, 1).findViewById(R.id.imageTimer).performClick();
        assertTrue(Utils.isHaveOpenActiveLog());

        MainActivity restarted = AppHarness.restart();

        assertEquals(Arrays.asList("Design", "Report"), AppHarness.cardTitles(restarted));
        Task design2 = MultiTaskTimeTrackerApplication.tasksMap.get(design.getId());
        assertEquals(2, design2.getSubTasks().size());
        // Design's total is the 600 seconds of its Review subtask's log.
        assertEquals(600, design2.getTotalTime());
        assertEquals(600, MultiTaskTimeTrackerApplication.subTasksMap.get("Review").getTotalTime());
        Task report2 = MultiTaskTimeTrackerApplication.tasksMap.get(report.getId());
        // 240 plus the seconds the running log gathered across both restarts; the 2-second window
        // allows for a slow run.
        assertTrue(report2.getTotalTime() >= 240 && report2.getTotalTime() <= 242);
        assertEquals(Task.STATUS_ARCHIVED, MultiTaskTimeTrackerApplication.tasksMap.get(old.getId()).getStatus());
        // The timer started before the restart still runs.
        assertTrue(Utils.isHaveOpenActiveLog());
        // The active task must be the very object held in tasksMap, not a separate copy.
        assertSame(report2, MultiTaskTimeTrackerApplication.activeTask);
        assertEquals(Task.STATUS_ACTIVE, report2.getStatus());
        // The open log is linked into the task's log list, so its time counts in the task's total.
        assertTrue(report2.getAutoTimeLogs().contains(MultiTaskTimeTrackerApplication.activeAutoTimeLog));
    }
}
