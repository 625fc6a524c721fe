/*
 * Robolectric tests of TimeLogTaskActivity, the list of one task's logs. The first test seeds a
 * task with two subtasks, three auto logs and a manual log, and starts a subtask timer from the
 * main screen. It opens the list from the card's time text and reads it through rows as title and
 * duration pairs. It checks order, colours, a ticking open log, the sort item and corrections made
 * through the edit dialog, then checks the main card. The second test opens the screen for an
 * archived task straight from an intent and reads its toolbar menu.
 */
package com.privinix.multitask.timetracker;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;
import com.privinix.multitask.timetracker.ui.activity.TimeLogTaskActivity;
import com.privinix.multitask.timetracker.ui.service.TaskTimerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeLogTest {

    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() {
        AppHarness.newProcess();
    }

    @Test
    public void logsAreListedSortedAndCorrectedByHand() {
        Task task = AppHarness.saveTask("Design", 0);
        AppHarness.saveSubTasks(task, "Sketch", "Review");
        // Durations of 600, 300 and 60 seconds show as 0:10:00, 0:05:00 and 0:01:00; starts 7200,
        // 5000 (the manual log), 3600 and 1800 seconds back give the order asserted below.
        AppHarness.saveAutoLog(task.getId(), "Review", now - 7200, 600);
        AppHarness.saveAutoLog(task.getId(), "Sketch", now - 3600, 300);
        AppHarness.saveAutoLog(task.getId(), "Review", now - 1800, 60);
        AppHarness.saveManualLog(task.getId(), now - 5000, 120);
        MainActivity main = AppHarness.startMain();
        // Destroyed in the finally block, so it is torn down even when an assertion fails.
        ServiceController<TaskTimerService> service = Robolectric.buildService(TaskTimerService.class).create();
        try {
            AppHarness.subTaskTimer(main, 0, 0).performClick();
            AppHarness.card(main, 0).findViewById(R.id.textTime).performClick();
            ActivityController<TimeLogTaskActivity> controller = AppHarness.startNext(main, TimeLogTaskActivity.class);
            TimeLogTaskActivity screen = controller.get();
            RecyclerView list = screen.findViewById(R.id.recyclerView);

            // Only the first four rows are compared whole, as the fifth is the log just started
            // and its time keeps running; the manual row shows the task title with its 120
            // seconds.
            assertEquals(Arrays.asList(
                    Arrays.asList("Review", "0:10:00"), Arrays.asList("Design", "0:02:00"),
                    Arrays.asList("Sketch", "0:05:00"), Arrays.asList("Review", "0:01:00")), rows(list).subList(0, 4));
            assertEquals("Sketch", rows(list).get(4).get(0));
            int[] colors = RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.colors);
            // The first Review row takes colors[1] and the first Sketch row colors[0] from the
            // app's colour array.
            assertEquals(colors[1], background(list, 0));
            assertEquals(colors[0], background(list, 2));
            TextView running = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.textTimeTotal);
            AppHarness.waitFor("the running log ticks", () -> !running.getText().toString().equals("0:00:00"));

            // Sorting puts the open Sketch log, the newest, first and the oldest Review log,
            // started 7200 seconds back, last.
            shadowOf(screen).clickMenuItem(R.id.action_sort);
            assertEquals("Sketch", rows(list).get(0).get(0));
            assertEquals("Review", rows(list).get(4).get(0));

            long total = MultiTaskTimeTrackerApplication.tasks.get(0).getTotalTime();
            correct(screen, false, "1", "30");
            correct(screen, true, "0", "45");
            // Adding 1:30 is 5400 seconds and removing 0:45 is 2700, a net gain of 2700; the delta
            // of 2 allows for the open log still adding time.
            assertEquals(total + 5400 - 2700, MultiTaskTimeTrackerApplication.tasks.get(0).getTotalTime(), 2);
            correct(screen, false, "0", "00");
            assertEquals("Enter the hours or minutes", ShadowToast.getTextOfLatestToast());
            correct(screen, true, "999", "0");
            assertEquals("You can't remove more than the total time", ShadowToast.getTextOfLatestToast());
            // Seven rows: the five logs plus two added by the four corrections, the other two
            // having been refused with a toast.
            assertEquals(7, list.getAdapter().getItemCount());
            shadowOf(screen).clickMenuItem(android.R.id.home);
            AppHarness.returnResult(main, controller);
            // Logged time is 600 + 300 + 60 + 120 = 1080 seconds, plus the net 2700 from
            // corrections, giving 3780 seconds or 1:03:00, with the open log's few seconds on top.
            assertTrue(((TextView) AppHarness.card(main, 0).findViewById(R.id.textTime)).getText().toString()
                    .startsWith("1:03:"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void archivedTaskLogHasNoCorrection() {
        Task task = AppHarness.saveTask("Old", 0);
        task.setStatus(Task.STATUS_ARCHIVED);
        task.saveToDb();
        AppHarness.startMain();
        // The taskId extra is the same string that was given to saveTask.
        TimeLogTaskActivity screen = Robolectric.buildActivity(TimeLogTaskActivity.class,
                new android.content.Intent().putExtra("taskId", "Old")).setup().get();
        AppHarness.idle();
        Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(
                android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_sort).isVisible());
        // For an archived task the sort item stays visible while the edit item is hidden.
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
    }

    /**
     * Opens the edit dialog from the menu, picks remove or add, enters hours and minutes as text
     * and presses the positive button, then lays the list out again so later reads see the result.
     */
    private static void correct(TimeLogTaskActivity screen, boolean remove, String hours, String minutes) {
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.modeGroup)).check(remove ? R.id.radioButtonRmove : R.id.radioButtonAdd);
        ((EditText) dialog.findViewById(R.id.editHours)).setText(hours);
        ((EditText) dialog.findViewById(R.id.editMinutes)).setText(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        AppHarness.layout(screen.findViewById(R.id.recyclerView));
    }

    /**
     * The title cell reads as an empty string when its view is not VISIBLE; every position needs a
     * bound holder after the layout, since findViewHolderForAdapterPosition gives null for rows
     * not laid out.
     */
    private static List<List<String>> rows(RecyclerView list) {
        AppHarness.layout(list);
        List<List<String>> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView title = row.findViewById(R.id.textTitle);
            result.add(Arrays.asList(title.getVisibility() == View.VISIBLE ? title.getText().toString() : "",
                    ((TextView) row.findViewById(R.id.textTimeTotal)).getText().toString()));
        }
        return result;
    }

    /**
     * The row background must be a ColorDrawable, or the cast fails.
     */
    private static int background(RecyclerView list, int position) {
        return ((android.graphics.drawable.ColorDrawable) list.findViewHolderForAdapterPosition(position)
                .itemView.getBackground()).getColor();
    }
}
