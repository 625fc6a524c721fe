/*
 * Robolectric tests of the statistics screen, opened through MainActivity's drawer handler, over a
 * fixed set of logs created in setUp. Each check first waits for the report to load by polling the
 * progress bar, then reads the list rows and the three total fields as text. Periods and intervals
 * are picked by position in list dialogs. The asserted numbers show that period positions 0, 1, 4
 * and 5 act as a day, a week, all time and a custom range. The screen keeps the chosen period and
 * interval between openings, and the later tests depend on that.
 */
package com.privinix.multitask.timetracker;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;
import com.privinix.multitask.timetracker.ui.activity.StatisticActivity;
import com.privinix.multitask.timetracker.util.Utils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

    /**
     * One day in seconds; every log time in these tests is in seconds.
     */
    private static final long DAY = 86400;
    /**
     * Start of the current day in seconds, as Utils.getBeginOfTheDay returns it for now; all log
     * starts are offsets from this value.
     */
    private final long today = Utils.getBeginOfTheDay(System.currentTimeMillis() / 1000);
    private MainActivity main;

    @Before
    public void setUp() {
        AppHarness.newProcess();
        AppHarness.saveTask("Alpha", 0);
        AppHarness.saveTask("Beta", 1);
        AppHarness.saveTask("Idle", 2);
        // Alpha gets 10 min of automatic time yesterday, Beta gets 20 min automatic ten days ago
        // and 5 min manual three days ago. The all-time totals are therefore 0:30:00, 0:05:00 and
        // 0:35:00.
        AppHarness.saveAutoLog("Alpha", "", today - DAY + 3600, 600);
        AppHarness.saveAutoLog("Beta", "", today - 10 * DAY + 3600, 1200);
        AppHarness.saveManualLog("Beta", today - 3 * DAY + 3600, 300);
        main = AppHarness.startMain();
    }

    @Test
    public void byTasksStepsThroughPeriodsAndSortsEachColumn() {
        StatisticActivity screen = open();
        // Today has no logs, and the right arrow is hidden because there is no later day to move
        // to.
        clickPeriod(screen, 0);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.buttonRight).getVisibility());
        assertEquals(Arrays.asList(), rows(screen));

        screen.findViewById(R.id.buttonLeft).performClick();
        assertEquals(Arrays.asList(Arrays.asList("Alpha", "0:10:00", "0:00:00", "0:10:00")), rows(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonRight).getVisibility());

        // With all time chosen the left arrow hides. Beta totals 25 min and Alpha 10 min, so the
        // first click on the total header sorts ascending and the second reverses it.
        clickPeriod(screen, 4);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.buttonLeft).getVisibility());
        assertEquals(Arrays.asList("0:30:00", "0:05:00", "0:35:00"), totals(screen));
        screen.findViewById(R.id.headerTotalSort).performClick();
        assertEquals(Arrays.asList("Alpha", "Beta"), column(rows(screen), 0));
        screen.findViewById(R.id.headerTotalSort).performClick();
        assertEquals(Arrays.asList("Beta", "Alpha"), column(rows(screen), 0));
        // Sorted by manual time, Alpha (0 min) comes before Beta (5 min).
        screen.findViewById(R.id.headerManualSort).performClick();
        assertEquals(Arrays.asList("Alpha", "Beta"), column(rows(screen), 0));
        // Two clicks on the title header leave the order descending: Beta, then Alpha.
        screen.findViewById(R.id.headerTitleSort).performClick();
        screen.findViewById(R.id.headerTitleSort).performClick();
        assertEquals(Arrays.asList("Beta", "Alpha"), column(rows(screen), 0));

        clickPeriod(screen, 1);
        // Steps back at most three weeks and stops as soon as the left arrow hides; the earliest
        // week reached must include Beta's log from ten days ago.
        for (int week = 0; week < 3 && screen.findViewById(R.id.buttonLeft).getVisibility() == View.VISIBLE; week++) {
            screen.findViewById(R.id.buttonLeft).performClick();
        }
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.buttonLeft).getVisibility());
        assertTrue(column(rows(screen), 0).contains("Beta"));
    }

    @Test
    public void byTasksCountsTheLastSecondOfADay() {
        // This log starts 40 min before yesterday began and lasts 80 min, so 2400 s fall on the
        // day before yesterday and 2400 s on yesterday. The earlier day must show only its own 40
        // min, counted up to its last second.
        AppHarness.saveAutoLog("Beta", "", today - DAY - 2400, 4800);
        // The extra log is saved after setUp has already started main, so main is restarted before
        // the screen is opened.
        main = AppHarness.restart();
        StatisticActivity screen = open();
        clickPeriod(screen, 0);
        screen.findViewById(R.id.buttonLeft).performClick();
        // Each arrow step starts a load, and the second step is taken only after the first load
        // has finished.
        waitLoaded(screen);
        screen.findViewById(R.id.buttonLeft).performClick();
        assertEquals(Arrays.asList(Arrays.asList("Beta", "0:40:00", "0:00:00", "0:40:00")), rows(screen));
    }

    @Test
    public void reopenedLaterCountsTheTimeLoggedSince() {
        StatisticActivity screen = open();
        // Today's period is picked and left in place, so the reopened screen shows it again.
        clickPeriod(screen, 0);
        screen.finish();
        long start = System.currentTimeMillis() / 1000;
        // The first card's timer (Alpha) is started and stopped at least two seconds apart, adding
        // an automatic log for today. Alpha appearing alone in the reopened report shows that this
        // log was counted.
        AppHarness.card(main, 0).findViewById(R.id.imageTimer).performClick();
        AppHarness.waitFor("two seconds logged", () -> System.currentTimeMillis() / 1000 >= start + 2);
        AppHarness.card(main, 0).findViewById(R.id.imageTimer).performClick();
        assertEquals(Arrays.asList("Alpha"), column(rows(open()), 0));
    }

    @Test
    public void aPeriodPickedDuringALoadCountsTheTotalsOnce() throws Exception {
        StatisticActivity screen = open();
        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // a first task that holds up the next load, as a long list would
        MultiTaskTimeTrackerApplication.tasks.add(0, new Task() {
            @Override
            public long getTotalTime() {
                // Only a call off the main thread blocks, and only the first one, because the
                // latch is at zero afterwards; it waits up to five seconds for the release. The
                // task itself adds zero time.
                if (Looper.myLooper() != Looper.getMainLooper() && loading.getCount() > 0) {
                    loading.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return 0;
            }
        });
        // The first pick starts a load that stops inside getTotalTime, and the second pick is made
        // while that load is waiting.
        clickPeriod(screen, 4);
        assertTrue(loading.await(5, TimeUnit.SECONDS));
        clickPeriod(screen, 4);
        release.countDown();
        // Counting once gives 30, 5 and 35 min; counting twice would show 1:00:00, 0:10:00 and
        // 1:10:00.
        assertEquals(Arrays.asList("0:30:00", "0:05:00", "0:35:00"), totals(screen));
    }

    @Test
    public void byIntervalsAndCustomPeriodAreRemembered() {
        StatisticActivity screen = open();
        screen.findViewById(R.id.buttonByIntervals).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settingsForIntervals).getVisibility());
        clickPeriod(screen, 4);
        screen.findViewById(R.id.headerTitleSort).performClick();
        // The title header is tapped once more if needed, so the rows run from the oldest day,
        // whose only time is Beta's 20 min.
        if (!rows(screen).get(0).get(3).equals("0:20:00")) {
            screen.findViewById(R.id.headerTitleSort).performClick();
        }
        // one row a day from the first log to today
        List<List<String>> days = rows(screen);
        // Ten days ago through today inclusive is 11 days. Row 7 is three days ago (Beta's 5 min
        // manual) and row 9 is yesterday (Alpha's 10 min).
        assertEquals(11, days.size());
        assertEquals("0:20:00", days.get(0).get(3));
        assertEquals("0:05:00", days.get(7).get(3));
        assertEquals("0:10:00", days.get(9).get(3));
        assertEquals(Arrays.asList("0:30:00", "0:05:00", "0:35:00"), totals(screen));

        screen.findViewById(R.id.buttonInterval).performClick();
        // Item 2 of the interval dialog is Month. Eleven days span at most two calendar months, so
        // there are one or two rows, and the totals stay the same.
        pick(2);
        assertEquals("Month", ((TextView) screen.findViewById(R.id.buttonInterval)).getText().toString());
        assertTrue(rows(screen).size() <= 2);
        assertEquals(Arrays.asList("0:30:00", "0:05:00", "0:35:00"), totals(screen));

        clickPeriod(screen, 5);
        // The custom range from three days ago to yesterday takes in Beta's 5 min manual and
        // Alpha's 10 min, but not Beta's 20 min from ten days ago.
        pickDate(screen, R.id.buttonLeft, today - 3 * DAY);
        pickDate(screen, R.id.buttonRight, today - DAY);
        assertEquals(Arrays.asList("0:10:00", "0:05:00", "0:15:00"), totals(screen));
        String period = ((TextView) screen.findViewById(R.id.buttonPeriod)).getText().toString();
        screen.finish();

        // Reopening after finish must restore the custom range, the Month interval and the same
        // totals.
        StatisticActivity again = open();
        assertEquals(period, ((TextView) again.findViewById(R.id.buttonPeriod)).getText().toString());
        assertEquals("Month", ((TextView) again.findViewById(R.id.buttonInterval)).getText().toString());
        assertEquals(Arrays.asList("0:10:00", "0:05:00", "0:15:00"), totals(again));
    }

    /**
     * Opens statistics through the drawer handler and returns the started screen once its first
     * load has finished.
     */
    private StatisticActivity open() {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_statistic));
        StatisticActivity screen = AppHarness.startNext(main, StatisticActivity.class).get();
        waitLoaded(screen);
        return screen;
    }

    private static void clickPeriod(StatisticActivity screen, int index) {
        screen.findViewById(R.id.buttonPeriod).performClick();
        pick(index);
    }

    /**
     * Taps an item of the list dialog on screen.
     */
    private static void pick(int index) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's list is laid out first so that a view holder exists for the position;
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out.
        AppHarness.layout(dialog.getRecyclerView());
        dialog.getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
        AppHarness.idle();
    }

    private static void pickDate(StatisticActivity screen, int button, long date) {
        screen.findViewById(button).performClick();
        AppHarness.idle();
        // The picker is a framework fragment found by its tag. The date is converted from seconds
        // to milliseconds and split into year, month and day.
        DatePickerDialog picker = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("Datepickerdialog");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date * 1000);
        picker.onDayOfMonthSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // onDayOfMonthSelected only sets the picker; notifyOnDateListener is what hands the date
        // to the screen, which then reloads.
        picker.notifyOnDateListener();
        picker.dismiss();
        waitLoaded(screen);
    }

    private static void waitLoaded(StatisticActivity screen) {
        View progressBar = screen.findViewById(R.id.progressBar3);
        // Polls until the progress bar is no longer VISIBLE, which these tests treat as the load
        // being done.
        AppHarness.waitFor("the report loaded", () -> progressBar.getVisibility() != View.VISIBLE);
    }

    private static List<List<String>> rows(StatisticActivity screen) {
        waitLoaded(screen);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Only the children attached after layout are read, in screen order. Each row is read as
        // title, automatic, manual and total text.
        AppHarness.layout(list);
        List<List<String>> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            result.add(Arrays.asList(text(row, R.id.textTitle), text(row, R.id.textTimeAuto),
                    text(row, R.id.textTimeManual), text(row, R.id.textTimeTotal)));
        }
        return result;
    }

    private static List<String> totals(StatisticActivity screen) {
        waitLoaded(screen);
        View root = screen.getWindow().getDecorView();
        // The automatic, manual and grand totals, looked up in the whole window.
        return Arrays.asList(text(root, R.id.textTimeAutoTotal), text(root, R.id.textTimeManualTotal),
                text(root, R.id.textTimeTotalTotal));
    }

    /**
     * Takes one field from each row; index 0 gives the titles.
     */
    private static List<String> column(List<List<String>> rows, int index) {
        List<String> result = new ArrayList<>();
        for (List<String> row : rows) {
            result.add(row.get(index));
        }
        return result;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
