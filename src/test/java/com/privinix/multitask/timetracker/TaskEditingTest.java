/*
 * Robolectric tests of creating, editing, archiving and removing tasks through NewTaskActivity,
 * EditTaskActivity and ArchivedTaskActivity. Each test seeds data with AppHarness and opens the
 * screen from a main-screen card or the floating button. It then acts on views and menu items and
 * hands the result back to MainActivity with AppHarness.returnResult. Results are checked in three
 * places: the cards on screen, the shared objects in MultiTaskTimeTrackerApplication.tasks and
 * tasksMap, and what is read back after AppHarness.restart() or loaded by DbHelper. Dialogs are
 * answered through the latest dialog Robolectric tracks.
 */
package com.privinix.multitask.timetracker;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.SubTaskSort;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.ui.activity.ArchivedTaskActivity;
import com.privinix.multitask.timetracker.ui.activity.EditTaskActivity;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;
import com.privinix.multitask.timetracker.ui.activity.NewTaskActivity;
import com.privinix.multitask.timetracker.util.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskEditingTest {

    @Before
    public void setUp() {
        AppHarness.newProcess();
    }

    @Test
    public void newTaskIsSavedWithItsLimitAndSubtasks() {
        MainActivity main = AppHarness.startMain();
        main.findViewById(R.id.fab).performClick();
        ActivityController<NewTaskActivity> controller = AppHarness.startNext(main, NewTaskActivity.class);
        NewTaskActivity screen = controller.get();

        // Saving with no title keeps the screen open and shows an error text.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        AppHarness.idle();
        assertTrue(AppHarness.texts(screen.getWindow().getDecorView()).contains("The title can't be empty"));
        assertFalse(screen.isFinishing());

        // The surrounding spaces are trimmed, so the title is stored as "Write report".
        this.<EditText>view(screen, R.id.editTitle).setText("  Write report ");
        this.<EditText>view(screen, R.id.editDesctiption).setText("For May");
        this.<Switch>view(screen, R.id.switchPinned).setChecked(true);
        this.<Switch>view(screen, R.id.switchLimit).setChecked(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutLimit).getVisibility());
        EditText hours = view(screen, R.id.editLimitHours);
        EditText minutes = view(screen, R.id.editLimitMinutes);
        hours.setText("1");
        // Minutes are normalised when focus leaves that field: 1 h plus 90 min becomes 2 h 30 min,
        // stored below as 9000 seconds.
        minutes.requestFocus();
        minutes.setText("90");
        hours.requestFocus();
        assertEquals("2", hours.getText().toString());
        assertEquals("30", minutes.getText().toString());
        EditText newSubTask = view(screen, R.id.editNewSubTask);
        newSubTask.setText("Draft");
        // A subtask can be added with the button or with the keyboard's next action; either way
        // the field is emptied after the add.
        screen.findViewById(R.id.buttonAddSubTask).performClick();
        newSubTask.setText("Check");
        newSubTask.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("", newSubTask.getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        AppHarness.returnResult(main, controller);

        assertEquals(Collections.singletonList("Write report"), AppHarness.cardTitles(main));
        // After the restart, the fields are read from the task list the restart produced rather
        // than from the object the screen edited.
        MainActivity restarted = AppHarness.restart();
        Task task = MultiTaskTimeTrackerApplication.tasks.get(0);
        assertEquals("Write report", task.getTitle());
        assertEquals("For May", task.getDescription());
        assertTrue(task.isPinned());
        assertEquals(9000, task.getTimeLimit());
        assertEquals(Arrays.asList("Draft", "Check"), subTaskTitles(task));
        assertEquals(View.VISIBLE, AppHarness.card(restarted, 0).findViewById(R.id.viewPinned).getVisibility());
    }

    @Test
    public void limitFieldsRefuseNumbersOutOfRange() {
        // Built directly rather than from main, because only the field's input rule is checked.
        NewTaskActivity screen = Robolectric.buildActivity(NewTaskActivity.class).setup().get();
        EditText hours = view(screen, R.id.editLimitHours);
        hours.setText("99");
        // 99 plus one digit gives 999; the next digit is refused, so the text stays 999.
        hours.append("9");
        hours.append("9");
        assertEquals("999", hours.getText().toString());
        // A negative value is refused, leaving the field empty.
        hours.setText("-1");
        assertEquals("", hours.getText().toString());
    }

    @Test
    public void closingTheNewTaskScreenDiscardsIt() {
        NewTaskActivity screen = Robolectric.buildActivity(NewTaskActivity.class).setup().get();
        this.<EditText>view(screen, R.id.editTitle).setText("Never mind");
        // The home button cancels: the result is RESULT_CANCELED and no task is added.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(MultiTaskTimeTrackerApplication.tasks.isEmpty());
    }

    @Test
    public void editedTaskKeepsItsChangesAndSubtasks() {
        // 5400 s is 1 h 30 min, which the edit screen shows as 1 and 30. Only "Logged" has time.
        Task saved = taskWithSubTasks("Design", 5400, "Sketch", "Review", "Print", "Logged");
        MainActivity main = AppHarness.startMain();
        // This is the shared in-memory task, checked before the restart to confirm the save was
        // applied to it in place.
        Task task = MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId());
        AppHarness.card(main, 0).performClick();
        ActivityController<EditTaskActivity> controller = AppHarness.startNext(main, EditTaskActivity.class);
        EditTaskActivity screen = controller.get();
        assertEquals("Design", this.<EditText>view(screen, R.id.editTitle).getText().toString());
        assertEquals("1", this.<EditText>view(screen, R.id.editLimitHours).getText().toString());
        assertEquals("30", this.<EditText>view(screen, R.id.editLimitMinutes).getText().toString());
        RecyclerView list = view(screen, R.id.recyclerView);
        AppHarness.layout(list);

        this.<EditText>view(screen, R.id.editTitle).setText("Design v2");
        this.<Switch>view(screen, R.id.switchLimit).setChecked(false);
        // rename: an empty name is refused, then a new one taken
        row(list, 0).findViewById(R.id.textSubTask).performClick();
        // A name made only of spaces counts as empty and is refused with a toast.
        renameTo("  ");
        assertEquals("The subtask name can't be empty", ShadowToast.getTextOfLatestToast());
        row(list, 0).findViewById(R.id.textSubTask).performClick();
        renameTo("Sketches");
        // remove one without time at once, one with time after the confirm dialog
        row(list, 2).findViewById(R.id.buttonRemoveSubTask).performClick();
        AppHarness.layout(list);
        row(list, 2).findViewById(R.id.buttonRemoveSubTask).performClick();
        confirm();
        AppHarness.layout(list);
        // Hides Review; the drag then swaps the first two rows, leaving Review before Sketches.
        row(list, 1).findViewById(R.id.buttonVisibilitySubTask).performClick();
        AppHarness.drag(list, 0, 1);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        AppHarness.returnResult(main, controller);

        assertEquals("Design v2", task.getTitle());
        // Turning the limit switch off saves a limit of 0.
        assertEquals(0, task.getTimeLimit());
        AppHarness.restart();
        Task reloaded = MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId());
        assertEquals("Design v2", reloaded.getTitle());
        assertEquals(0, reloaded.getTimeLimit());
        assertEquals(Arrays.asList("Review", "Sketches"), subTaskTitles(reloaded));
        assertTrue(sorted(reloaded).get(0).isHidden());
        assertFalse(sorted(reloaded).get(1).isHidden());
        // Removing Logged also removed its only automatic log.
        assertTrue(DbHelper.getInstance().loadAutoTimeLogsFromDb().isEmpty());
    }

    @Test
    public void closingTheEditScreenOrGoingBackUndoesHiding() {
        Task saved = taskWithSubTasks("Design", 0, "Sketch");
        MainActivity main = AppHarness.startMain();
        // Runs the same edit twice, leaving first by the home button and then by back. Each time,
        // hiding the only subtask must not reach the shared task.
        for (boolean back : new boolean[] {false, true}) {
            AppHarness.card(main, 0).performClick();
            EditTaskActivity screen = AppHarness.startNext(main, EditTaskActivity.class).get();
            RecyclerView list = view(screen, R.id.recyclerView);
            AppHarness.layout(list);
            row(list, 0).findViewById(R.id.buttonVisibilitySubTask).performClick();
            if (back) {
                screen.onBackPressed();
            } else {
                shadowOf(screen).clickMenuItem(android.R.id.home);
            }
            assertFalse(MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId()).getSubTasks().get(0).isHidden());
        }
    }

    @Test
    public void archivedTaskIsShownReadOnlyUnarchivedAndRemoved() {
        // The 900 s limit is 15 min. The helper's 600 s log plus this 300 s log make 900 s logged.
        Task saved = taskWithSubTasks("Design", 900, "Logged");
        AppHarness.saveAutoLog(saved.getId(), "", 2000, 300);
        AppHarness.saveTask("Other", 1);
        MainActivity main = AppHarness.startMain();
        AppHarness.card(main, 0).performClick();
        ActivityController<EditTaskActivity> edit = AppHarness.startNext(main, EditTaskActivity.class);
        shadowOf(edit.get()).clickMenuItem(R.id.action_archive);
        AppHarness.returnResult(main, edit);
        assertEquals(Collections.singletonList("Other"), AppHarness.cardTitles(main));

        openArchive(main);
        assertEquals("Archive", main.getTitle().toString());
        assertEquals(Collections.singletonList("Design"), AppHarness.cardTitles(main));
        AppHarness.card(main, 0).performClick();
        ActivityController<ArchivedTaskActivity> archived = AppHarness.startNext(main, ArchivedTaskActivity.class);
        assertEquals("Design", this.<TextView>view(archived.get(), R.id.editTitle).getText().toString());
        // The archived screen shows the task with editing disabled, as the limit switch shows.
        assertFalse(archived.get().findViewById(R.id.switchLimit).isEnabled());
        shadowOf(archived.get()).clickMenuItem(R.id.action_unarchive);
        AppHarness.returnResult(main, archived);
        // 15 logged minutes with a 15 minute limit: done
        assertEquals(Task.STATUS_DONE, MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId()).getStatus());
        // After unarchiving, the archive list is empty.
        assertTrue(AppHarness.cardTitles(main).isEmpty());

        // Back from the archive returns to the active list, with Design (order 0) before Other
        // (order 1) again.
        main.onBackPressed();
        assertEquals(Arrays.asList("Design", "Other"), AppHarness.cardTitles(main));
        AppHarness.card(main, 0).performClick();
        edit = AppHarness.startNext(main, EditTaskActivity.class);
        shadowOf(edit.get()).clickMenuItem(R.id.action_archive);
        AppHarness.returnResult(main, edit);
        openArchive(main);
        AppHarness.card(main, 0).performClick();
        archived = AppHarness.startNext(main, ArchivedTaskActivity.class);
        // Removal asks for confirmation, which is given below.
        shadowOf(archived.get()).clickMenuItem(R.id.action_remove);
        confirm();
        AppHarness.returnResult(main, archived);

        assertTrue(AppHarness.cardTitles(main).isEmpty());
        AppHarness.restart();
        // Only Other remains in the database. The removed task's subtask and both of its logs are
        // gone, and Other was saved with neither.
        assertEquals(Collections.singletonList("Other"), titles(DbHelper.getInstance().loadTasksFromDb()));
        assertTrue(DbHelper.getInstance().loadSubTasksFromDb().isEmpty());
        assertTrue(DbHelper.getInstance().loadAutoTimeLogsFromDb().isEmpty());
    }

    /**
     * A task with a limit and subtasks; the last subtask has a closed 10-minute log.
     */
    private static Task taskWithSubTasks(String title, long limit, String... subTaskTitles) {
        // The harness saves the task first, so the limit is set and saved again afterwards.
        Task task = AppHarness.saveTask(title, 0);
        task.setTimeLimit(limit);
        task.saveToDb();
        AppHarness.saveSubTasks(task, subTaskTitles);
        // At least one subtask title is needed: with none, the last-index lookup throws
        // ArrayIndexOutOfBoundsException.
        AppHarness.saveAutoLog(task.getId(), subTaskTitles[subTaskTitles.length - 1], 1000, 600);
        return task;
    }

    private static void openArchive(MainActivity main) {
        // Passes the drawer's archive entry to the activity's handler, after which the main screen
        // lists archived tasks.
        main.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_archive));
    }

    private static void renameTo(String title) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText(title);
        // Types into the latest dialog's input field and presses its positive button.
        confirm();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AppHarness.idle() runs after the click, before the caller checks any results.
        AppHarness.idle();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers run AppHarness.layout first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity activity, int id) {
        // Unchecked cast: if T does not match the view's class, a ClassCastException is thrown
        // where the result is used.
        return (T) activity.findViewById(id);
    }

    private static ArrayList<SubTask> sorted(Task task) {
        // Sorts a copy, so the task's own subtask list keeps its order.
        ArrayList<SubTask> subTasks = new ArrayList<>(task.getSubTasks());
        Collections.sort(subTasks, new SubTaskSort());
        return subTasks;
    }

    private static ArrayList<String> subTaskTitles(Task task) {
        ArrayList<String> result = new ArrayList<>();
        // Titles come out in SubTaskSort order, the same order the other checks use.
        for (SubTask subTask : sorted(task)) {
            result.add(subTask.getTitle());
        }
        return result;
    }

    private static ArrayList<String> titles(ArrayList<Task> tasks) {
        ArrayList<String> result = new ArrayList<>();
        for (Task task : tasks) {
            result.add(task.getTitle());
        }
        return result;
    }
}
