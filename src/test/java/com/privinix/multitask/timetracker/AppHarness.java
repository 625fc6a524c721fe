package com.privinix.multitask.timetracker;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.ManualTimeLog;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;
import com.privinix.multitask.timetracker.util.DbHelper;
import com.privinix.multitask.timetracker.util.Utils;

import dalvik.system.CloseGuard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does around the app in the tests: processes, screens started for a result,
 * the main thread's queue, and waiting for the app's own background threads.
 */
public final class AppHarness {

    private AppHarness() {
    }

    /**
     * The app's in-memory state as a new process has it; Robolectric keeps statics between tests.
     */
    public static void newProcess() {
        waitForDb();
        MultiTaskTimeTrackerApplication.tasks.clear();
        MultiTaskTimeTrackerApplication.tasksMap.clear();
        MultiTaskTimeTrackerApplication.subTasksMap.clear();
        MultiTaskTimeTrackerApplication.activeTask = null;
        MultiTaskTimeTrackerApplication.activeSubTask = null;
        MultiTaskTimeTrackerApplication.activeAutoTimeLog = null;
        MultiTaskTimeTrackerApplication.logsStartDate = Long.MAX_VALUE;
        MultiTaskTimeTrackerApplication.totalLoggedTime = 0;
    }

    /**
     * Kills the process and starts the app again over the same files.
     */
    public static MainActivity restart() {
        newProcess();
        // The dead process's database stays open in this JVM: no warning for it.
        CloseGuard.setReporter((message, allocationSite) -> {
        });
        RuntimeEnvironment.getApplication().onCreate();
        return startMain();
    }

    /**
     * Launches the main screen and waits for its loader.
     */
    public static MainActivity startMain() {
        return launchMain().get();
    }

    public static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View progressBar = controller.get().findViewById(R.id.progressBar);
        waitFor("the loader finished", () -> progressBar.getVisibility() != View.VISIBLE);
        return controller;
    }

    /**
     * Runs what the main thread has queued.
     */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for the threads DbHelper starts to save or delete.
     */
    public static void waitForDb() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(DbHelper.class.getName() + "$")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Lets real time pass, running the main thread's queue, until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            sleep(20);
            idle();
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the screen that the given one asked for last, with the intent it gave.
     */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(type.getName() + " started", intent != null
                && type.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /**
     * Hands a finished screen's result back to the one that started it.
     */
    public static void returnResult(Activity to, ActivityController<? extends Activity> child) {
        Activity activity = child.get();
        assertTrue("finished", activity.isFinishing());
        shadowOf(to).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        idle();
    }

    public static Task saveTask(String title, int position) {
        Task task = new Task();
        task.setId(title);
        task.setTitle(title);
        task.setPosition(position);
        DbHelper.getInstance().getDb().updateOrInsert(task.getId(), Task.class, task);
        return task;
    }

    /**
     * Subtasks of a task, as the app stores them; each one's id is its title.
     */
    public static ArrayList<SubTask> saveSubTasks(Task task, String... titles) {
        ArrayList<SubTask> subTasks = new ArrayList<>();
        for (String title : titles) {
            SubTask subTask = new SubTask();
            subTask.setId(title);
            subTask.setTaskId(task.getId());
            subTask.setTitle(title);
            subTask.setPosition(subTasks.size());
            subTasks.add(subTask);
        }
        DbHelper.getInstance().saveSubTasksArrayListToDb(subTasks);
        return subTasks;
    }

    /**
     * A closed log of a task, or of its subtask when subTaskId isn't empty.
     */
    public static void saveAutoLog(String taskId, String subTaskId, long start, long seconds) {
        AutoTimeLog log = new AutoTimeLog();
        log.setId(Utils.newId());
        log.setTaskId(taskId);
        log.setSubTaskId(subTaskId);
        log.setTimeStart(start);
        log.setTimeStop(start + seconds);
        log.saveToDb();
    }

    public static void saveManualLog(String taskId, long addTime, long seconds) {
        ManualTimeLog log = new ManualTimeLog();
        log.setId(Utils.newId());
        log.setTaskId(taskId);
        log.setAddTime(addTime);
        log.setTime(seconds);
        log.saveToDb();
    }

    /**
     * The titles of the task cards, top to bottom.
     */
    public static List<String> cardTitles(MainActivity activity) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        layout(recyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            titles.add(((TextView) recyclerView.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * The card at this position of the main screen's list, laid out.
     */
    public static View card(MainActivity activity, int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        layout(recyclerView);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The timer button of a subtask row on a card.
     */
    public static View subTaskTimer(MainActivity activity, int position, int row) {
        return ((ViewGroup) card(activity, position).findViewById(R.id.layoutSubTasks)).getChildAt(row)
                .findViewById(R.id.imageTimer);
    }

    /**
     * Long-presses the row at one position of a list and drags it over the row at another.
     */
    public static void drag(RecyclerView recyclerView, int from, int to) {
        layout(recyclerView);
        View row = recyclerView.findViewHolderForAdapterPosition(from).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float targetY = recyclerView.findViewHolderForAdapterPosition(to).itemView.getTop()
                + row.getHeight() / 2f * (to > from ? 3 : -1);
        long downTime = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        for (int step = 1; step <= 20; step++) {
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y + (targetY - y) * step / 20, 0));
            layout(recyclerView);
        }
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, targetY, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layout(recyclerView);
    }

    public static void layout(View view) {
        idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /**
     * Every shown text under a view, in order.
     */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                result.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    result.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return result;
    }
}
