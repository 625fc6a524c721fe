/*
 * Robolectric tests of starting and stopping timers from the main screen, and of TaskTimerService.
 * A click on a card's or subtask row's timer icon opens or closes an auto time log. The tests
 * follow the result through static state on MultiTaskTimeTrackerApplication (activeAutoTimeLog,
 * activeTask, activeSubTask, tasksMap, subTasksMap) and through Utils.isHaveOpenActiveLog. Elapsed
 * time comes from moving the open log's start back rather than from waiting, so totals come out in
 * exact seconds. Tests that need the service build it through startService, which keeps it in a
 * field for tearDown to destroy.
 */
package com.privinix.multitask.timetracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.config.UserSettings;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;
import com.privinix.multitask.timetracker.ui.service.TaskTimerService;
import com.privinix.multitask.timetracker.util.DbHelper;
import com.privinix.multitask.timetracker.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * Stays null in tests that never call startService, and tearDown then has nothing to destroy.
     */
    private ServiceController<TaskTimerService> service;

    @Before
    public void setUp() {
        AppHarness.newProcess();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void taskTimerStartsTicksAndStopsWithTotalsAndStatus() {
        Task saved = AppHarness.saveTask("Report", 0);
        // A limit of 60 seconds; the task is saved again so the main screen loads it with this
        // limit.
        saved.setTimeLimit(60);
        saved.saveToDb();
        AppHarness.saveTask("Other", 1);
        MainActivity main = AppHarness.startMain();
        startService();
        // The assertions use the instance in tasksMap, which the clicks below change, not the
        // object that was saved.
        Task task = MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId());

        timerOf(main, 0).performClick();
        assertEquals(Task.STATUS_ACTIVE, task.getStatus());
        AutoTimeLog log = MultiTaskTimeTrackerApplication.activeAutoTimeLog;
        assertTrue(task.getAutoTimeLogs().contains(log));
        assertTrue(broadcasts(TaskTimerService.ACTION_START_TIMER) > 0);
        // While the timer runs, the icon is the timer-off drawable; after the stop it is timer-on
        // again.
        assertEquals(R.drawable.ic_timer_off_24dp, imageOf(timerOf(main, 0)));
        TextView currentTime = AppHarness.card(main, 0).findViewById(R.id.textCurrentTime);
        AppHarness.waitFor("the card ticks", () -> !currentTime.getText().toString().equals("0:00:00"));

        // a minute of work: exactly the limit
        View timer = timerOf(main, 0);
        // Moving the open log's start back takes the place of waiting, so the stop below records
        // exactly 60 seconds.
        log.setTimeStart(System.currentTimeMillis() / 1000 - 60);
        timer.performClick();
        assertEquals(Task.STATUS_DONE, task.getStatus());
        assertEquals(60, task.getTotalTime());
        assertFalse(Utils.isHaveOpenActiveLog());
        assertEquals(R.drawable.ic_timer_on_24dp, imageOf(timerOf(main, 0)));

        timerOf(main, 0).performClick();
        // A second run of 30 seconds brings the total to 90, past the 60-second limit, so the
        // status becomes STATUS_OVER_LIMIT.
        MultiTaskTimeTrackerApplication.activeAutoTimeLog.setTimeStart(System.currentTimeMillis() / 1000 - 30);
        timerOf(main, 0).performClick();
        assertEquals(Task.STATUS_OVER_LIMIT, task.getStatus());

        // After the restart, both runs and the last status must load back from storage.
        AppHarness.restart();
        assertEquals(2, MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId()).getAutoTimeLogs().size());
        assertEquals(Task.STATUS_OVER_LIMIT, MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId()).getStatus());
    }

    @Test
    public void runShorterThanTwoSecondsLeavesNoLog() {
        Task saved = AppHarness.saveTask("Report", 0);
        MainActivity main = AppHarness.startMain();
        // Start and stop follow each other at once, a run well under two seconds, which must leave
        // no log in memory or in the database; waitForDb comes after each click, before the
        // checks.
        timerOf(main, 0).performClick();
        AppHarness.waitForDb();
        timerOf(main, 0).performClick();
        assertTrue(MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId()).getAutoTimeLogs().isEmpty());
        AppHarness.waitForDb();
        assertTrue(DbHelper.getInstance().loadAutoTimeLogsFromDb().isEmpty());
    }

    @Test
    public void startingAnotherTaskStopsTheFirst() {
        AppHarness.saveTask("One", 0);
        AppHarness.saveTask("Two", 1);
        MainActivity main = AppHarness.startMain();
        timerOf(main, 0).performClick();
        AutoTimeLog first = MultiTaskTimeTrackerApplication.activeAutoTimeLog;
        // Backdated 10 seconds so the first run is long enough to be kept when the second start
        // stops it.
        first.setTimeStart(first.getTimeStart() - 10);

        timerOf(main, 1).performClick();

        // Starting task Two closes task One's log, sets One back to STATUS_NEW and makes Two the
        // active task.
        assertTrue(first.getTimeStop() != 0);
        assertEquals(Task.STATUS_NEW, MultiTaskTimeTrackerApplication.tasks.get(0).getStatus());
        assertSame(MultiTaskTimeTrackerApplication.tasks.get(1), MultiTaskTimeTrackerApplication.activeTask);
    }

    @Test
    public void subtaskTimerRunsFromItsRow() {
        Task saved = AppHarness.saveTask("Design", 0);
        AppHarness.saveSubTasks(saved, "Sketch");
        MainActivity main = AppHarness.startMain();
        // A task with subtasks hides its own timer icon, so it is timed through its subtask rows.
        assertEquals(View.GONE, timerOf(main, 0).getVisibility());

        AppHarness.subTaskTimer(main, 0, 0).performClick();
        // The subtask is looked up by "Sketch", the string passed to saveSubTasks, and the open
        // log carries the same id.
        SubTask subTask = MultiTaskTimeTrackerApplication.subTasksMap.get("Sketch");
        assertSame(subTask, MultiTaskTimeTrackerApplication.activeSubTask);
        assertEquals("Sketch", MultiTaskTimeTrackerApplication.activeAutoTimeLog.getSubTaskId());
        assertEquals(Task.STATUS_ACTIVE, MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId()).getStatus());
        View timer = AppHarness.subTaskTimer(main, 0, 0);
        // The 90 seconds are credited both to the subtask and to its task, and the stop clears
        // activeSubTask.
        MultiTaskTimeTrackerApplication.activeAutoTimeLog.setTimeStart(System.currentTimeMillis() / 1000 - 90);
        timer.performClick();
        assertNull(MultiTaskTimeTrackerApplication.activeSubTask);
        assertEquals(90, subTask.getTotalTime());
        assertEquals(90, MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId()).getTotalTime());
    }

    @Test
    public void activeTimerBarShowsWhileTheRunningRowIsOffScreen() {
        // Twelve tasks make the list long enough that scrolling to the last row takes the first
        // off screen.
        for (int i = 0; i < 12; i++) {
            AppHarness.saveTask("Task " + i, i);
        }
        MainActivity main = AppHarness.startMain();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        View bar = main.findViewById(R.id.activeTimerLayout);
        // idleMainLooper moves Robolectric's main looper clock forward by the given time and runs
        // the work that falls due.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageTimer).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The bar stays hidden while the running row is on screen.
        assertEquals(View.GONE, bar.getVisibility());

        list.scrollToPosition(11);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With the running row scrolled away, the bar shows that task's title and time.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Task 0", ((TextView) bar.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("0:00:00", ((TextView) bar.findViewById(R.id.textTime)).getText().toString());

        // Clicking the bar scrolls the list back until the running row is the first visible one.
        bar.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, ((android.support.v7.widget.LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        list.scrollToPosition(11);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The bar's own timer icon stops the run, and the bar hides again.
        bar.findViewById(R.id.imageTimer).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(Utils.isHaveOpenActiveLog());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void serviceTicksNotifiesAndStopsFromItsNotification() throws Exception {
        AppHarness.saveTask("Report", 0);
        MainActivity main = AppHarness.startMain();
        startService();
        timerOf(main, 0).performClick();
        // Broadcasts are counted from the start of the test, so the wait compares against this
        // count to see two new ticks.
        int ticks = broadcasts(TaskTimerService.ACTION_TIMER_TICK);
        AppHarness.waitFor("two ticks", () -> broadcasts(TaskTimerService.ACTION_TIMER_TICK) >= ticks + 2);

        NotificationManager notificationManager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification carries the task title as its text and the elapsed time as its
        // title (under ten seconds here, hence "0:00:0"), and it is marked ongoing.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Report", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("0:00:0"));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Fires the PendingIntent of the notification's first action; afterwards the log must be
        // closed and the notification gone.
        notification.actions[0].actionIntent.send(0);
        AppHarness.idle();
        assertFalse(Utils.isHaveOpenActiveLog());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void serviceAlertsAtTheLimitAndStopsWithNoOverLimit() {
        // vibration alone, with the limit's ringtone off
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("notifications_new_message", false)
                .commit();
        Task saved = AppHarness.saveTask("Report", 0);
        // With a limit of 61 and the start moved 60 seconds back, the service reaches the limit
        // about a second later. Because of noOverLimit it stops the run itself, so the total is
        // exactly 61 and the status STATUS_DONE.
        saved.setTimeLimit(61);
        saved.setNoOverLimit(true);
        saved.saveToDb();
        MainActivity main = AppHarness.startMain();
        startService();
        timerOf(main, 0).performClick();
        MultiTaskTimeTrackerApplication.activeAutoTimeLog.setTimeStart(System.currentTimeMillis() / 1000 - 60);

        AppHarness.waitFor("stopped at the limit", () -> !Utils.isHaveOpenActiveLog());
        Vibrator vibrator = (Vibrator) service.get().getSystemService(Context.VIBRATOR_SERVICE);
        // The alert is expected as one vibration of 1000 milliseconds.
        AppHarness.waitFor("vibrated", () -> shadowOf(vibrator).getMilliseconds() == 1000);
        Task task = MultiTaskTimeTrackerApplication.tasksMap.get(saved.getId());
        assertEquals(61, task.getTotalTime());
        assertEquals(Task.STATUS_DONE, task.getStatus());
        AppHarness.idle();
        // Once the task is done with noOverLimit set, its card's timer icon is hidden.
        assertEquals(View.GONE, timerOf(main, 0).getVisibility());
    }

    @Test
    public void servicePeriodicallySpeaksTheTime() {
        // Turns on periodic notices with voice and vibration every 60 (the interval is stored as a
        // string); loadTimerNotificationsSettings then reloads the UserSettings instance from
        // these preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("timer_notification", true)
                .putBoolean("timer_voice_notification", true)
                .putBoolean("timer_vibrate", true)
                .putString("timer_notification_interval", "60")
                .commit();
        UserSettings.getInstance().loadTimerNotificationsSettings();
        AppHarness.saveTask("Report", 0);
        MainActivity main = AppHarness.startMain();
        // English is registered as available before the service creates its TextToSpeech, and the
        // test calls onInit by hand with SUCCESS.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        startService();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        timerOf(main, 0).performClick();
        // Backdated 59 seconds, so the spoken notice is due as the run reaches one minute and is
        // spoken as "1 minute".
        MultiTaskTimeTrackerApplication.activeAutoTimeLog.setTimeStart(System.currentTimeMillis() / 1000 - 59);

        AppHarness.waitFor("the time spoken", () -> shadowOf(tts).getLastSpokenText() != null);
        assertEquals("1 minute", shadowOf(tts).getLastSpokenText());
        Vibrator vibrator = (Vibrator) service.get().getSystemService(Context.VIBRATOR_SERVICE);
        AppHarness.waitFor("vibrated", () -> shadowOf(vibrator).getMilliseconds() == 1000);
    }

    @Test
    public void leavingTheMainScreenWithNothingRunningStopsTheService() {
        // No timer runs here; destroying a main activity is expected to make the service stop
        // itself.
        startService();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        AppHarness.idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private void startService() {
        service = Robolectric.buildService(TaskTimerService.class).create();
    }

    private static View timerOf(MainActivity main, int position) {
        return AppHarness.card(main, position).findViewById(R.id.imageTimer);
    }

    /**
     * The resource id that the Robolectric shadow records for the drawable, compared against
     * R.drawable ids.
     */
    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts every broadcast the application has sent so far with this action, so callers compare
     * against an earlier count.
     */
    private static int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
