/*
 * Robolectric tests of the settings screen, the About screen and the feedback prompt that appears
 * when leaving the main screen. Each test starts from AppHarness.newProcess() and seeds tasks or
 * time logs through AppHarness. MainActivity is driven by calling its navigation handler directly
 * rather than by opening the drawer. The feedback tests use finish() as the exit: isFinishing()
 * staying false means the prompt held the exit back, and true means the activity left without
 * asking. Whether the prompt returns is checked on a new MainActivity from AppHarness.restart() or
 * AppHarness.startMain().
 */
package com.privinix.multitask.timetracker;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.privinix.multitask.timetracker.config.UserSettings;
import com.privinix.multitask.timetracker.ui.activity.AboutActivity;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;
import com.privinix.multitask.timetracker.ui.activity.NewTaskActivity;
import com.privinix.multitask.timetracker.ui.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        AppHarness.newProcess();
    }

    @Test
    public void changedSettingsAreUsedWithoutARestart() {
        AppHarness.saveTask("One", 0);
        AppHarness.saveTask("Two", 1);
        ActivityController<MainActivity> mainController = AppHarness.launchMain();
        MainActivity main = mainController.get();
        // Tasks saved with orders 0 and 1 appear in that order under the default sort.
        assertEquals(Arrays.asList("One", "Two"), AppHarness.cardTitles(main));

        navigate(main, R.id.nav_settings);
        ActivityController<SettingsActivity> settings = AppHarness.startNext(main, SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("task_sort")).setValue("1");
        ((CheckBoxPreference) fragment.findPreference("timer_notification")).setChecked(true);
        ((ListPreference) fragment.findPreference("timer_notification_interval")).setValue("60");
        // The ringtone is written straight to the shared preferences, with no preference widget,
        // so the check below depends on UserSettings reading the stored key itself.
        fragment.getPreferenceManager().getSharedPreferences().edit()
                .putString("timer_notifications_ringtone", "content://media/internal/audio/media/7").apply();
        // Pausing main, finishing the settings screen and then resuming main replays a return from
        // settings, so the new values must take effect on that resume, with no restart.
        mainController.pause();
        settings.pause().stop().destroy();
        mainController.resume();

        assertTrue(UserSettings.getInstance().isTimerNotification);
        // The list preference stores the string "60", and UserSettings exposes it as the int 60.
        assertEquals(60, UserSettings.getInstance().timerNotificationInterval);
        assertEquals("content://media/internal/audio/media/7", UserSettings.getInstance().timerNotificationSoundPath);
        // Sort value "1" reverses the order: Two comes before One, and the task created next goes
        // to the top.
        assertEquals(Arrays.asList("Two", "One"), AppHarness.cardTitles(main));
        main.findViewById(R.id.fab).performClick();
        ActivityController<NewTaskActivity> newTask = AppHarness.startNext(main, NewTaskActivity.class);
        ((EditText) newTask.get().findViewById(R.id.editTitle)).setText("Three");
        shadowOf(newTask.get()).clickMenuItem(R.id.action_save);
        AppHarness.returnResult(main, newTask);
        assertEquals(Arrays.asList("Three", "Two", "One"), AppHarness.cardTitles(main));
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = AppHarness.startMain();
        navigate(main, R.id.nav_about);
        AboutActivity about = AppHarness.startNext(main, AboutActivity.class).get();
        assertTrue(AppHarness.texts(about.getWindow().getDecorView()).containsAll(
                Arrays.asList("Multi-task time tracker", "Version 1.0.0")));
    }

    @Test
    public void feedbackIsAskedOnceAfterTwoHoursLogged() {
        MainActivity main = startWithTwoHoursLogged();

        // The first finish() is held back while the prompt is shown, so the activity is not yet
        // finishing.
        main.finish();
        assertFalse(main.isFinishing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you like the app?", dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive answer opens the app's Play Store page with ACTION_VIEW.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.privinix.multitask.timetracker"),
                store.getData());
        // Once the prompt is answered, the next finish() goes through, and a restarted main screen
        // does not ask again.
        main.finish();
        assertTrue(main.isFinishing());

        MainActivity again = AppHarness.restart();
        again.finish();
        assertTrue(again.isFinishing());
    }

    @Test
    public void feedbackAnsweredNoLeavesAndIsNotAskedAgain() {
        MainActivity main = startWithTwoHoursLogged();

        main.finish();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(main.isFinishing());
        MainActivity again = AppHarness.restart();
        again.finish();
        assertTrue(again.isFinishing());
    }

    @Test
    public void feedbackCancelLeavesAndAsksOnTheNextExit() {
        MainActivity main = startWithTwoHoursLogged();

        main.finish();
        // A cancel still lets the activity finish but does not count as an answer, so the next
        // start asks again.
        ShadowDialog.getLatestDialog().cancel();
        AppHarness.idle();
        assertTrue(main.isFinishing());
        MainActivity again = AppHarness.startMain();
        again.finish();
        assertFalse(again.isFinishing());
    }

    @Test
    public void openingTheMainScreenAgainDoesNotCountTheLogsTwice() {
        AppHarness.saveTask("Report", 0);
        // 4017 seconds is under two hours, but twice that is 8034, which is over two hours. A
        // second start that added the same logs again would therefore bring up the prompt on the
        // second exit.
        AppHarness.saveAutoLog("Report", "", 1000, 4017);
        AppHarness.startMain().finish();

        MainActivity again = AppHarness.startMain();
        again.finish();
        assertTrue(again.isFinishing());
    }

    private static MainActivity startWithTwoHoursLogged() {
        AppHarness.saveTask("Report", 0);
        // 7201 seconds is two hours and one second, just past the two-hour mark the feedback tests
        // are named after.
        AppHarness.saveAutoLog("Report", "", 1000, 7201);
        return AppHarness.startMain();
    }

    /**
     * Passes the drawer menu's item for the given id to the activity's handler, in place of a tap
     * on that entry.
     */
    private static void navigate(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }
}
