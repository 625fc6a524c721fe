/*
 * Shows how much automatically logged and manually added time the app's tasks hold within a chosen
 * date range, either as one row per task or as one row per calendar interval. Period, interval,
 * range bounds (Unix seconds) and sort choice live in static fields. The period buttons, date
 * pickers and selection dialogs change those fields; fillSettingsBySelectedPeriod then snaps the
 * range to the period and saves it to UserSettings, and fillReportToTable starts a background
 * loader. The loaders read the static fields and build the rows and footer totals under the class
 * lock. Their callbacks then copy the rows into the adapter list, sort them and print the totals.
 */
package com.privinix.multitask.timetracker.ui.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;
import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.ManualTimeLog;
import com.privinix.multitask.timetracker.beans.StatisticTimeByIntervalByDateUiItem;
import com.privinix.multitask.timetracker.beans.StatisticTimeByTaskByDateUiItem;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.config.UserSettings;
import com.privinix.multitask.timetracker.ui.adapter.StatisticTimeByIntervalByDateAdapter;
import com.privinix.multitask.timetracker.ui.adapter.StatisticTimeByTaskByDateAdapter;
import com.privinix.multitask.timetracker.util.DividerItemDecoration;
import com.privinix.multitask.timetracker.util.Utils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Most state is static so that the static loaders and the synchronized builders can read it from a
 * worker thread. Every instance of this screen in the process therefore shares that state, while
 * currentMode, the row lists and the views belong to one instance.
 */
public class StatisticActivity extends AppCompatActivity {

    private static final int LOADER_ID = 1;
    /**
     * Empty arguments passed to initLoader; both onCreateLoader callbacks ignore them and the
     * loaders read the static range instead.
     */
    private static final Bundle LOADER_BUNDLE = new Bundle();
    /**
     * A period code is the index of the item picked from R.array.periods and is stored directly as
     * currentPeriod, so these values must keep that array's order.
     */
    private static final int PERIOD_DAY = 0;
    private static final int PERIOD_WEEK = 1;
    private static final int PERIOD_MONTH = 2;
    private static final int PERIOD_YEAR = 3;
    private static final int PERIOD_ALL = 4;
    private static final int PERIOD_CUSTOM = 5;
    /**
     * Interval codes index R.array.intervals, both for the picked item and for buttonInterval's
     * label in onCreate, so they follow that array's order.
     */
    private static final int INTERVAL_DAY = 0;
    private static final int INTERVAL_WEEK = 1;
    private static final int INTERVAL_MONTH = 2;
    private static final int INTERVAL_YEAR = 3;
    private static final int INTERVAL_ALL = 4;
    /**
     * The report mode picks which list, adapter and loader are in use; each onLoadFinished
     * callback drops results whose mode no longer matches.
     */
    private static final int REPORT_MODE_BY_TASK = 0;
    private static final int REPORT_MODE_BY_INTERVAL = 1;
    /**
     * Read from UserSettings in onCreate and written back on every call to
     * fillSettingsBySelectedPeriod.
     */
    private static int currentPeriod = 0;
    /**
     * Sort codes come in ascending/descending pairs, one pair per column; in interval mode the
     * title pair sorts by interval start.
     */
    private static final int SORT_BY_TITLE_ASC = 0;
    private static final int SORT_BY_TITLE_DESC = 1;
    private static final int SORT_BY_AUTO_ASC = 2;
    private static final int SORT_BY_AUTO_DESC = 3;
    private static final int SORT_BY_MANUAL_ASC = 4;
    private static final int SORT_BY_MANUAL_DESC = 5;
    private static final int SORT_BY_TOTAL_ASC = 6;
    private static final int SORT_BY_TOTAL_DESC = 7;
    /**
     * Starts at title ascending, which sortList also uses for any unknown value.
     */
    private static int currentSort = 0;
    /**
     * Running totals for the footer. Each load zeroes them as it starts and adds to them while it
     * builds rows, so they are only complete once onLoadFinished runs. Loads hold the class lock,
     * so one that was replaced while running cannot add to the next load's totals.
     */
    private static long totalAuto = 0L;
    private static long totalManual = 0L;
    private static long totalTotal = 0L;
    /**
     * Earliest selectable moment in Unix seconds. onCreate takes it from the logs start date or,
     * when that is Long.MAX_VALUE, from the start of today; the builders raise fromTime to it.
     */
    private static long minFromDate = MultiTaskTimeTrackerApplication.logsStartDate;
    /**
     * maxToDate is the moment the screen was created; onCreate sets it again each time.
     */
    private static long maxToDate = System.currentTimeMillis() / 1000L;
    /**
     * Selected range in Unix seconds with both ends inclusive, so a period ends at its last
     * second. This is why the arrows step by one second and why the builders add one second back
     * when closing an open log.
     */
    private static long fromDate = MultiTaskTimeTrackerApplication.logsStartDate;
    private static long toDate = System.currentTimeMillis() / 1000L;
    /**
     * Also set again in onCreate. getPeriodText uses it to decide whether the year needs to be
     * shown.
     */
    private static long beginOfTheYear = Utils.getBeginOfTheYear(System.currentTimeMillis() / 1000L);
    /**
     * Palette obtained in onCreate and read by the worker threads; rows take its entries in turn
     * and wrap to the first after the last.
     */
    private static TypedArray colors;
    /**
     * Index into intervalsArray, restored from UserSettings in onCreate and read by
     * ReportByIntervalsLoader at run time.
     */
    private static int currentInterval = 0;
    private ProgressBar progressBar;
    private String[] intervalsArray;
    private View settingsForIntervals;
    private TextView buttonInterval;
    /**
     * Row lists handed to the adapters in onCreate; loads refill these same objects and never
     * reassign them.
     */
    private ArrayList<StatisticTimeByTaskByDateUiItem> itemsByTask = new ArrayList<>();
    private ArrayList<StatisticTimeByIntervalByDateUiItem> itemsByInterval = new ArrayList<>();
    private StatisticTimeByTaskByDateAdapter adapterByTask;
    private StatisticTimeByIntervalByDateAdapter adapterByInterval;
    private RecyclerView recyclerView;
    private View modeByTask, modeByTaskLine;
    private View modeByInterval, modeByIntervalLine;
    private ImageView modeSortByTitle, modeSortByAuto, modeSortByManual, modeSortByTotal;
    private View sortByTitle, sortByAuto, sortByManual, sortByTotal;
    private TextView tableHeaderTitle;
    private ImageView buttonLeft, buttonRight;
    private TextView buttonPeriod;

    /**
     * Case-insensitive title order for task rows.
     */
    private Comparator<StatisticTimeByTaskByDateUiItem> comparatorTaskByTitle = new Comparator<StatisticTimeByTaskByDateUiItem>() {
        @Override
        public int compare(StatisticTimeByTaskByDateUiItem lhs, StatisticTimeByTaskByDateUiItem rhs) {
            return lhs.title.compareToIgnoreCase(rhs.title);
        }
    };

    /**
     * Each numeric comparator returns -1, 0 or 1 from direct comparisons rather than from a
     * subtraction, so no difference of the values has to fit into an int.
     */
    private Comparator<StatisticTimeByTaskByDateUiItem> comparatorTaskByAuto = new Comparator<StatisticTimeByTaskByDateUiItem>() {
        @Override
        public int compare(StatisticTimeByTaskByDateUiItem lhs, StatisticTimeByTaskByDateUiItem rhs) {
            return lhs.autoTime < rhs.autoTime ? -1 : (lhs.autoTime == rhs.autoTime ? 0 : 1);
        }
    };

    private Comparator<StatisticTimeByTaskByDateUiItem> comparatorTaskByManual = new Comparator<StatisticTimeByTaskByDateUiItem>() {
        @Override
        public int compare(StatisticTimeByTaskByDateUiItem lhs, StatisticTimeByTaskByDateUiItem rhs) {
            return lhs.manualTime < rhs.manualTime ? -1 : (lhs.manualTime == rhs.manualTime ? 0 : 1);
        }
    };

    private Comparator<StatisticTimeByTaskByDateUiItem> comparatorTaskByTotal = new Comparator<StatisticTimeByTaskByDateUiItem>() {
        @Override
        public int compare(StatisticTimeByTaskByDateUiItem lhs, StatisticTimeByTaskByDateUiItem rhs) {
            return lhs.totalTime < rhs.totalTime ? -1 : (lhs.totalTime == rhs.totalTime ? 0 : 1);
        }
    };

    /**
     * Chronological order of interval rows; it backs the title column in interval mode.
     */
    private Comparator<StatisticTimeByIntervalByDateUiItem> comparatorIntervalByDate = new Comparator<StatisticTimeByIntervalByDateUiItem>() {
        @Override
        public int compare(StatisticTimeByIntervalByDateUiItem lhs, StatisticTimeByIntervalByDateUiItem rhs) {
            return lhs.intervalBegin < rhs.intervalBegin ? -1 : (lhs.intervalBegin == rhs.intervalBegin ? 0 : 1);
        }
    };

    private Comparator<StatisticTimeByIntervalByDateUiItem> comparatorIntervalByAuto = new Comparator<StatisticTimeByIntervalByDateUiItem>() {
        @Override
        public int compare(StatisticTimeByIntervalByDateUiItem lhs, StatisticTimeByIntervalByDateUiItem rhs) {
            return lhs.autoTime < rhs.autoTime ? -1 : (lhs.autoTime == rhs.autoTime ? 0 : 1);
        }
    };

    private Comparator<StatisticTimeByIntervalByDateUiItem> comparatorIntervalByManual = new Comparator<StatisticTimeByIntervalByDateUiItem>() {
        @Override
        public int compare(StatisticTimeByIntervalByDateUiItem lhs, StatisticTimeByIntervalByDateUiItem rhs) {
            return lhs.manualTime < rhs.manualTime ? -1 : (lhs.manualTime == rhs.manualTime ? 0 : 1);
        }
    };

    private Comparator<StatisticTimeByIntervalByDateUiItem> comparatorIntervalByTotal = new Comparator<StatisticTimeByIntervalByDateUiItem>() {
        @Override
        public int compare(StatisticTimeByIntervalByDateUiItem lhs, StatisticTimeByIntervalByDateUiItem rhs) {
            return lhs.totalTime < rhs.totalTime ? -1 : (lhs.totalTime == rhs.totalTime ? 0 : 1);
        }
    };
    /**
     * Per instance and never saved, so each new screen opens in task mode.
     */
    private int currentMode = REPORT_MODE_BY_TASK;
    /**
     * Callbacks for loader id 0. onLoadFinished runs on the main thread after ReportByTasksLoader
     * returns. The mode check stops a task load that finishes after the user switched to intervals
     * from replacing the interval table.
     */
    private LoaderManager.LoaderCallbacks<ArrayList<StatisticTimeByTaskByDateUiItem>> loaderForTask =
            new LoaderManager.LoaderCallbacks<ArrayList<StatisticTimeByTaskByDateUiItem>>() {
                @Override
                public Loader<ArrayList<StatisticTimeByTaskByDateUiItem>> onCreateLoader(int id, Bundle args) {
                    return new ReportByTasksLoader(StatisticActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<ArrayList<StatisticTimeByTaskByDateUiItem>> loader, ArrayList<StatisticTimeByTaskByDateUiItem> data) {
                    if (currentMode == REPORT_MODE_BY_TASK) {
                        itemsByTask.clear();
                        itemsByTask.addAll(data);
                        // The adapter is attached only when data arrives, so after a mode switch
                        // the old table stays on screen until the new load finishes.
                        recyclerView.setAdapter(adapterByTask);
                        // Applies currentSort to the fresh rows; sortList also calls
                        // notifyDataSetChanged.
                        sortList();
                        progressBar.setVisibility(View.GONE);
                        // These totals were filled by the same synchronized builder call that
                        // produced data.
                        textTotalAuto.setText(Utils.timeToString(totalAuto));
                        textTotalManual.setText(Utils.timeToString(totalManual));
                        textTotalTotal.setText(Utils.timeToString(totalTotal));
                    }
                }

                @Override
                public void onLoaderReset(Loader<ArrayList<StatisticTimeByTaskByDateUiItem>> loader) {

                }
            };
    private TextView textTotalAuto;
    private TextView textTotalManual;
    private TextView textTotalTotal;
    /**
     * Same flow as loaderForTask for loader id 1, feeding itemsByInterval and its adapter.
     */
    private LoaderManager.LoaderCallbacks<ArrayList<StatisticTimeByIntervalByDateUiItem>> loaderForIntervals =
            new LoaderManager.LoaderCallbacks<ArrayList<StatisticTimeByIntervalByDateUiItem>>() {
                @Override
                public Loader<ArrayList<StatisticTimeByIntervalByDateUiItem>> onCreateLoader(int id, Bundle args) {
                    return new ReportByIntervalsLoader(StatisticActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<ArrayList<StatisticTimeByIntervalByDateUiItem>> loader, ArrayList<StatisticTimeByIntervalByDateUiItem> data) {
                    if (currentMode == REPORT_MODE_BY_INTERVAL) {
                        itemsByInterval.clear();
                        itemsByInterval.addAll(data);
                        recyclerView.setAdapter(adapterByInterval);
                        sortList();
                        progressBar.setVisibility(View.GONE);
                        textTotalAuto.setText(Utils.timeToString(totalAuto));
                        textTotalManual.setText(Utils.timeToString(totalManual));
                        textTotalTotal.setText(Utils.timeToString(totalTotal));
                    }
                }

                @Override
                public void onLoaderReset(Loader<ArrayList<StatisticTimeByIntervalByDateUiItem>> loader) {

                }
            };
    /**
     * Loaders returned by initLoader, kept so that later refreshes can call forceLoad directly;
     * each stays null until the first load in its mode.
     */
    Loader byTaskLoader = null;
    Loader byIntervalLoader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistic);

        currentPeriod = UserSettings.getInstance().reportPeriod;
        currentInterval = UserSettings.getInstance().reportInterval;

        // Fixes "now" for this screen. maxToDate caps every range and decides whether an open log
        // is cut at the range end with or without the extra second.
        maxToDate = System.currentTimeMillis() / 1000L;
        beginOfTheYear = Utils.getBeginOfTheYear(maxToDate);
        minFromDate = MultiTaskTimeTrackerApplication.logsStartDate;
        // Long.MAX_VALUE means no log start is known; the start of today is used instead so that
        // the bounds stay finite.
        if (minFromDate == Long.MAX_VALUE) {
            minFromDate = Utils.getBeginOfTheDay(System.currentTimeMillis() / 1000L);
        }
        // A saved bound of 0 means nothing has been saved yet, so the full range from the first
        // log to now is used.
        if (UserSettings.getInstance().reportPeriodFrom == 0L) {
            fromDate = minFromDate;
        } else {
            fromDate = UserSettings.getInstance().reportPeriodFrom;
        }

        if (UserSettings.getInstance().reportPeriodTo == 0L) {
            toDate = maxToDate;
        } else {
            toDate = UserSettings.getInstance().reportPeriodTo;
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar3);

        adapterByTask = new StatisticTimeByTaskByDateAdapter(this, itemsByTask);
        adapterByInterval = new StatisticTimeByIntervalByDateAdapter(this, itemsByInterval);

        colors = getResources().obtainTypedArray(R.array.colors);

        intervalsArray = getResources().getStringArray(R.array.intervals);

        modeByTask = findViewById(R.id.buttonByTasks);
        modeByTaskLine = findViewById(R.id.buttonByTasksSelector);
        modeByInterval = findViewById(R.id.buttonByIntervals);
        modeByIntervalLine = findViewById(R.id.buttonByIntervalsSelector);
        tableHeaderTitle = (TextView) findViewById(R.id.textTitle);
        buttonLeft = (ImageView) findViewById(R.id.buttonLeft);
        buttonRight = (ImageView) findViewById(R.id.buttonRight);
        buttonPeriod = (TextView) findViewById(R.id.buttonPeriod);

        // Picking a period stores its index, then fillSettingsBySelectedPeriod recomputes fromDate
        // and toDate from the current toDate before a new load starts.
        buttonPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new MaterialDialog.Builder(StatisticActivity.this)
                        .title(R.string.select_period_title)
                        .items(R.array.periods)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                currentPeriod = which;
                                fillSettingsBySelectedPeriod();
                                fillReportToTable();
                            }
                        }).show();

            }
        });
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In custom mode the left button edits the start date. The picker is limited to
                // minFromDate..toDate so that the start cannot pass the end.
                if (currentPeriod == PERIOD_CUSTOM) {
                    final Calendar minDate = Calendar.getInstance();
                    minDate.setTimeInMillis(minFromDate * 1000L);
                    final Calendar maxDate = Calendar.getInstance();
                    maxDate.setTimeInMillis(toDate * 1000L);

                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(fromDate * 1000L);

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog
                            .OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                            Calendar result = Calendar.getInstance();
                            // Calendar months are zero-based on both sides, so the picker values
                            // go straight into Calendar.set; getBeginOfTheDay removes the time of
                            // day that Calendar.getInstance left in place.
                            result.set(year, monthOfYear, dayOfMonth);
                            fromDate = Utils.getBeginOfTheDay(result.getTimeInMillis() / 1000L);
                            fillSettingsBySelectedPeriod();
                            fillReportToTable();
                        }
                    }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.setMinDate(minDate);
                    datePickerDialog.setMaxDate(maxDate);

                    datePickerDialog.vibrate(false);
                    datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
                } else {
                    // Outside custom mode, toDate moves to one second before the current start.
                    // fillSettingsBySelectedPeriod then builds the period that the Utils helpers
                    // give for that second, which is the one just before the old range.
                    toDate = fromDate - 1L;
                    fillSettingsBySelectedPeriod();
                    fillReportToTable();
                }
            }
        });
        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In custom mode the right button edits the end date, limited to
                // fromDate..maxToDate.
                if (currentPeriod == PERIOD_CUSTOM) {
                    final Calendar minDate = Calendar.getInstance();
                    minDate.setTimeInMillis(fromDate * 1000L);
                    final Calendar maxDate = Calendar.getInstance();
                    maxDate.setTimeInMillis(maxToDate * 1000L);

                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(toDate * 1000L);

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog
                            .OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                            Calendar result = Calendar.getInstance();
                            result.set(year, monthOfYear, dayOfMonth);
                            // getEndOfTheDay keeps toDate inclusive at that day's last second.
                            toDate = Utils.getEndOfTheDay(result.getTimeInMillis() / 1000L);
                            fillSettingsBySelectedPeriod();
                            fillReportToTable();
                        }
                    }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.setMinDate(minDate);
                    datePickerDialog.setMaxDate(maxDate);

                    datePickerDialog.vibrate(false);
                    datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
                } else {
                    // One second past the current end is the first second after the range.
                    // fillSettingsBySelectedPeriod clamps it to maxToDate first, so a step past
                    // now recomputes the period that holds maxToDate.
                    toDate = toDate + 1L;
                    fillSettingsBySelectedPeriod();
                    fillReportToTable();
                }
            }
        });

        settingsForIntervals = findViewById(R.id.settingsForIntervals);
        buttonInterval = (TextView) findViewById(R.id.buttonInterval);

        // currentInterval comes from UserSettings and must be a valid index into intervalsArray.
        buttonInterval.setText(intervalsArray[currentInterval]);
        buttonInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new MaterialDialog.Builder(StatisticActivity.this)
                        .title(R.string.select_interval_title)
                        .items(R.array.intervals)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // The interval only matters in interval mode, but the range is
                                // recomputed and a load starts in either mode.
                                currentInterval = which;
                                buttonInterval.setText(text);
                                fillSettingsBySelectedPeriod();
                                fillReportToTable();
                            }
                        }).show();

            }
        });


        sortByTitle = findViewById(R.id.headerTitleSort);
        sortByAuto = findViewById(R.id.headerAutoSort);
        sortByManual = findViewById(R.id.headerManualSort);
        sortByTotal = findViewById(R.id.headerTotalSort);

        // Clicking the active column flips it between ascending and descending; clicking another
        // column selects it ascending and moves the one visible indicator there. The indicator
        // fields are assigned further down in onCreate, which works because clicks only arrive
        // after onCreate returns.
        sortByTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSort == SORT_BY_TITLE_ASC) {
                    currentSort = SORT_BY_TITLE_DESC;
                    modeSortByTitle.setImageResource(R.drawable.ic_sort_descending_gray);
                } else if (currentSort == SORT_BY_TITLE_DESC) {
                    currentSort = SORT_BY_TITLE_ASC;
                    modeSortByTitle.setImageResource(R.drawable.ic_sort_ascending_gray);
                } else {
                    currentSort = SORT_BY_TITLE_ASC;
                    hideAllSortModes();
                    modeSortByTitle.setVisibility(View.VISIBLE);
                    modeSortByTitle.setImageResource(R.drawable.ic_sort_ascending_gray);
                }

                sortList();
            }
        });

        // Same toggle as the title column, for the auto-time column.
        sortByAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSort == SORT_BY_AUTO_ASC) {
                    currentSort = SORT_BY_AUTO_DESC;
                    modeSortByAuto.setImageResource(R.drawable.ic_sort_descending_gray);
                } else if (currentSort == SORT_BY_AUTO_DESC) {
                    currentSort = SORT_BY_AUTO_ASC;
                    modeSortByAuto.setImageResource(R.drawable.ic_sort_ascending_gray);
                } else {
                    currentSort = SORT_BY_AUTO_ASC;
                    hideAllSortModes();
                    modeSortByAuto.setVisibility(View.VISIBLE);
                    modeSortByAuto.setImageResource(R.drawable.ic_sort_ascending_gray);
                }

                sortList();
            }
        });

        // Same toggle, for the manual-time column.
        sortByManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSort == SORT_BY_MANUAL_ASC) {
                    currentSort = SORT_BY_MANUAL_DESC;
                    modeSortByManual.setImageResource(R.drawable.ic_sort_descending_gray);
                } else if (currentSort == SORT_BY_MANUAL_DESC) {
                    currentSort = SORT_BY_MANUAL_ASC;
                    modeSortByManual.setImageResource(R.drawable.ic_sort_ascending_gray);
                } else {
                    currentSort = SORT_BY_MANUAL_ASC;
                    hideAllSortModes();
                    modeSortByManual.setVisibility(View.VISIBLE);
                    modeSortByManual.setImageResource(R.drawable.ic_sort_ascending_gray);
                }

                sortList();
            }
        });

        // Same toggle, for the total column.
        sortByTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSort == SORT_BY_TOTAL_ASC) {
                    currentSort = SORT_BY_TOTAL_DESC;
                    modeSortByTotal.setImageResource(R.drawable.ic_sort_descending_gray);
                } else if (currentSort == SORT_BY_TOTAL_DESC) {
                    currentSort = SORT_BY_TOTAL_ASC;
                    modeSortByTotal.setImageResource(R.drawable.ic_sort_ascending_gray);
                } else {
                    currentSort = SORT_BY_TOTAL_ASC;
                    hideAllSortModes();
                    modeSortByTotal.setVisibility(View.VISIBLE);
                    modeSortByTotal.setImageResource(R.drawable.ic_sort_ascending_gray);
                }

                sortList();
            }
        });

        modeSortByTitle = (ImageView) findViewById(R.id.modeTitleSort);
        modeSortByAuto = (ImageView) findViewById(R.id.modeAutoSort);
        modeSortByManual = (ImageView) findViewById(R.id.modeManualSort);
        modeSortByTotal = (ImageView) findViewById(R.id.modeTotalSort);

        // Only a real mode change acts. It shows or hides the interval selector, moves the
        // underline and header text, and loads the other report.
        modeByTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMode != REPORT_MODE_BY_TASK) {
                    currentMode = REPORT_MODE_BY_TASK;
                    settingsForIntervals.setVisibility(View.GONE);
                    setupModeViews();
                    fillSettingsBySelectedPeriod();
                    fillReportToTable();
                }
            }
        });
        modeByInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMode != REPORT_MODE_BY_INTERVAL) {
                    currentMode = REPORT_MODE_BY_INTERVAL;
                    settingsForIntervals.setVisibility(View.VISIBLE);
                    setupModeViews();
                    fillSettingsBySelectedPeriod();
                    fillReportToTable();
                }
            }
        });

        textTotalAuto = (TextView) findViewById(R.id.textTimeAutoTotal);
        textTotalManual = (TextView) findViewById(R.id.textTimeManualTotal);
        textTotalTotal = (TextView) findViewById(R.id.textTimeTotalTotal);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Vertical list with a divider between rows.
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // Runs after all views are looked up, because these calls use the period label, the arrows
        // and the mode views.
        setupActionBar();
        setupModeViews();
        fillSettingsBySelectedPeriod();
        fillReportToTable();
    }

    /**
     * INVISIBLE rather than GONE keeps each icon's space, so the header columns keep their layout
     * whichever column is sorted.
     */
    private void hideAllSortModes() {
        modeSortByTitle.setVisibility(View.INVISIBLE);
        modeSortByAuto.setVisibility(View.INVISIBLE);
        modeSortByManual.setVisibility(View.INVISIBLE);
        modeSortByTotal.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears both underlines first so that exactly one, the one for currentMode, ends up visible,
     * and sets the first header column's text to match.
     */
    private void setupModeViews() {
        modeByTaskLine.setVisibility(View.INVISIBLE);
        modeByIntervalLine.setVisibility(View.INVISIBLE);

        switch (currentMode) {
            case REPORT_MODE_BY_TASK:
                modeByTaskLine.setVisibility(View.VISIBLE);
                tableHeaderTitle.setText(R.string.report_header_mode_task);
                break;

            case REPORT_MODE_BY_INTERVAL:
                modeByIntervalLine.setVisibility(View.VISIBLE);
                tableHeaderTitle.setText(R.string.report_header_mode_interval);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The title and Up arrow are set only when the theme supplies an action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.statistic);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.statistic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * All hides both arrows because the range already spans every log, and custom always shows
     * both as date-picker buttons. Other periods hide the right arrow once toDate reaches now and
     * the left one once fromDate reaches the first log.
     */
    private void checkSelectPeriodButton() {
        if (currentPeriod == PERIOD_ALL) {
            buttonRight.setVisibility(View.INVISIBLE);
            buttonLeft.setVisibility(View.INVISIBLE);
        } else if (currentPeriod == PERIOD_CUSTOM) {
            buttonLeft.setVisibility(View.VISIBLE);
            buttonRight.setVisibility(View.VISIBLE);
        } else {
            if (toDate >= maxToDate) {
                buttonRight.setVisibility(View.INVISIBLE);
            } else {
                buttonRight.setVisibility(View.VISIBLE);
            }
            if (fromDate <= minFromDate) {
                buttonLeft.setVisibility(View.INVISIBLE);
            } else {
                buttonLeft.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Recomputes fromDate and toDate from toDate alone according to currentPeriod, updates the
     * label and arrow icons, and saves everything to UserSettings. Callers therefore move toDate
     * to choose which period to show.
     */
    private void fillSettingsBySelectedPeriod() {

        // Clamped first, so any toDate past now yields the period that holds maxToDate.
        if (toDate > maxToDate) {
            toDate = maxToDate;
        }

        switch (currentPeriod) {
            case PERIOD_DAY:
                fromDate = Utils.getBeginOfTheDay(toDate);
                toDate = Utils.getEndOfTheDay(toDate);
                buttonPeriod.setText(getPeriodText());
                buttonLeft.setImageResource(R.drawable.ic_chevron_left_gray_24dp);
                buttonRight.setImageResource(R.drawable.ic_chevron_right_gray_24dp);
                checkSelectPeriodButton();
                break;

            case PERIOD_WEEK:
                fromDate = Utils.getBeginOfTheWeek(toDate);
                toDate = Utils.getEndOfTheWeek(toDate);
                buttonPeriod.setText(getPeriodText());
                buttonLeft.setImageResource(R.drawable.ic_chevron_left_gray_24dp);
                buttonRight.setImageResource(R.drawable.ic_chevron_right_gray_24dp);
                checkSelectPeriodButton();
                break;

            case PERIOD_MONTH:
                fromDate = Utils.getBeginOfTheMonth(toDate);
                toDate = Utils.getEndOfTheMonth(toDate);
                buttonPeriod.setText(getPeriodText());
                buttonLeft.setImageResource(R.drawable.ic_chevron_left_gray_24dp);
                buttonRight.setImageResource(R.drawable.ic_chevron_right_gray_24dp);
                checkSelectPeriodButton();
                break;

            case PERIOD_YEAR:
                fromDate = Utils.getBeginOfTheYear(toDate);
                toDate = Utils.getEndOfTheYear(toDate);
                buttonPeriod.setText(getPeriodText());
                buttonLeft.setImageResource(R.drawable.ic_chevron_left_gray_24dp);
                buttonRight.setImageResource(R.drawable.ic_chevron_right_gray_24dp);
                checkSelectPeriodButton();
                break;

            // All ignores toDate and spans minFromDate..maxToDate; the arrows are hidden, so their
            // icons are left as they were.
            case PERIOD_ALL:
                fromDate = minFromDate;
                toDate = maxToDate;
                buttonPeriod.setText(getPeriodText());
                checkSelectPeriodButton();
                break;

            // Custom keeps both dates exactly as picked and turns the arrows into calendar
            // buttons.
            case PERIOD_CUSTOM:
                buttonPeriod.setText(getPeriodText());
                buttonLeft.setImageResource(R.drawable.ic_calendar_gray_24dp);
                buttonRight.setImageResource(R.drawable.ic_calendar_gray_24dp);
                checkSelectPeriodButton();
                break;

            // Unknown codes behave like a day.
            default:
                fromDate = Utils.getBeginOfTheDay(toDate);
                toDate = Utils.getEndOfTheDay(toDate);
                buttonPeriod.setText(getPeriodText());
                buttonLeft.setImageResource(R.drawable.ic_chevron_left_gray_24dp);
                buttonRight.setImageResource(R.drawable.ic_chevron_right_gray_24dp);
                checkSelectPeriodButton();
                break;
        }

        // Saved on every change, so reopening the screen restores the last period and range.
        UserSettings.getInstance().reportInterval = currentInterval;
        UserSettings.getInstance().reportPeriod = currentPeriod;
        UserSettings.getInstance().reportPeriodFrom = fromDate;
        UserSettings.getInstance().reportPeriodTo = toDate;
        UserSettings.getInstance().saveReportsSettings();
    }

    /**
     * The year appears in day and range labels only when fromDate is before the current year
     * began, so a range within the current year shows only day and short month. Month and year
     * periods use their own formats, which always show the year.
     */
    private String getPeriodText() {
        String result;

        SimpleDateFormat sdf;

        if (fromDate < beginOfTheYear) {
            sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("d MMM", Locale.getDefault());
        }

        if (currentPeriod == PERIOD_DAY) {
            // Day, month and year labels format toDate, which lies inside the period.
            result = sdf.format(new Date(toDate * 1000L));
        } else if (currentPeriod == PERIOD_MONTH) {
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
            result = monthFormat.format(new Date(toDate * 1000L));
        } else if (currentPeriod == PERIOD_YEAR) {
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
            result = yearFormat.format(new Date(toDate * 1000L));
        } else {
            // Week, all and custom show both ends joined by " - ".
            result = String.format("%s - %s", sdf.format(new Date(fromDate * 1000L)), sdf.format(new Date(toDate * 1000L)));
        }

        return result;
    }

    /**
     * Sorts the list for currentMode in place and notifies its adapter. Collections.sort is
     * stable, so rows with equal keys keep their earlier relative order; reverseOrder gives the
     * descending variants.
     */
    private void sortList() {
        if (currentMode == REPORT_MODE_BY_TASK) {
            switch (currentSort) {
                case SORT_BY_TITLE_ASC:
                    Collections.sort(itemsByTask, comparatorTaskByTitle);
                    break;
                case SORT_BY_TITLE_DESC:
                    Collections.sort(itemsByTask, Collections.reverseOrder(comparatorTaskByTitle));
                    break;
                case SORT_BY_AUTO_ASC:
                    Collections.sort(itemsByTask, comparatorTaskByAuto);
                    break;
                case SORT_BY_AUTO_DESC:
                    Collections.sort(itemsByTask, Collections.reverseOrder(comparatorTaskByAuto));
                    break;
                case SORT_BY_MANUAL_ASC:
                    Collections.sort(itemsByTask, comparatorTaskByManual);
                    break;
                case SORT_BY_MANUAL_DESC:
                    Collections.sort(itemsByTask, Collections.reverseOrder(comparatorTaskByManual));
                    break;
                case SORT_BY_TOTAL_ASC:
                    Collections.sort(itemsByTask, comparatorTaskByTotal);
                    break;
                case SORT_BY_TOTAL_DESC:
                    Collections.sort(itemsByTask, Collections.reverseOrder(comparatorTaskByTotal));
                    break;

                default:
                    Collections.sort(itemsByTask, comparatorTaskByTitle);
                    break;
            }

            adapterByTask.notifyDataSetChanged();
        } else if (currentMode == REPORT_MODE_BY_INTERVAL) {
            switch (currentSort) {
                // In interval mode the title column sorts by interval start.
                case SORT_BY_TITLE_ASC:
                    Collections.sort(itemsByInterval, comparatorIntervalByDate);
                    break;
                case SORT_BY_TITLE_DESC:
                    Collections.sort(itemsByInterval, Collections.reverseOrder(comparatorIntervalByDate));
                    break;
                case SORT_BY_AUTO_ASC:
                    Collections.sort(itemsByInterval, comparatorIntervalByAuto);
                    break;
                case SORT_BY_AUTO_DESC:
                    Collections.sort(itemsByInterval, Collections.reverseOrder(comparatorIntervalByAuto));
                    break;
                case SORT_BY_MANUAL_ASC:
                    Collections.sort(itemsByInterval, comparatorIntervalByManual);
                    break;
                case SORT_BY_MANUAL_DESC:
                    Collections.sort(itemsByInterval, Collections.reverseOrder(comparatorIntervalByManual));
                    break;
                case SORT_BY_TOTAL_ASC:
                    Collections.sort(itemsByInterval, comparatorIntervalByTotal);
                    break;
                case SORT_BY_TOTAL_DESC:
                    Collections.sort(itemsByInterval, Collections.reverseOrder(comparatorIntervalByTotal));
                    break;

                default:
                    Collections.sort(itemsByInterval, comparatorIntervalByDate);
                    break;
            }

            adapterByInterval.notifyDataSetChanged();

        }
    }

    /**
     * Starts a background build only when there is at least one task and a known start; otherwise
     * the table and footer keep their current content. initLoader runs once per mode and the
     * returned loader is reused. forceLoad makes it compute again with the current static range
     * even though it already holds a result.
     */
    private void fillReportToTable() {
        if (!MultiTaskTimeTrackerApplication.tasks.isEmpty() && minFromDate != Long.MAX_VALUE) {
            progressBar.setVisibility(View.VISIBLE);
            if (currentMode == REPORT_MODE_BY_TASK) {
                if (byTaskLoader == null) {
                    byTaskLoader = getSupportLoaderManager().initLoader(0, LOADER_BUNDLE, loaderForTask);
                }
                byTaskLoader.forceLoad();
            } else if (currentMode == REPORT_MODE_BY_INTERVAL) {
                if (byIntervalLoader == null) {
                    byIntervalLoader = getSupportLoaderManager().initLoader(1, LOADER_BUNDLE, loaderForIntervals);
                }
                byIntervalLoader.forceLoad();
            }
        }
    }


    /**
     * Builds one row per task with any recorded time, summing the task's own logs and its
     * subtasks' logs clipped to the range. It runs on a loader thread and is synchronized on the
     * class, so two loads cannot interleave their updates of the shared totals.
     */
    private static synchronized ArrayList<StatisticTimeByTaskByDateUiItem> getStatisticTimeByTaskByDate(long fromTime, long toTime) {
        totalAuto = 0L;
        totalManual = 0L;
        totalTotal = 0L;
        ArrayList<StatisticTimeByTaskByDateUiItem> result = new ArrayList<>();
        ArrayList<Task> tasks = new ArrayList<>();
        // The loops run over copies of the task list and of each log list, not over the
        // application's own lists.
        tasks.addAll(MultiTaskTimeTrackerApplication.tasks);

        // Same clamps as the screen uses, so a saved range outside first-log..now is cut to it.
        if (toTime > maxToDate) {
            toTime = maxToDate;
        }
        if (fromTime < minFromDate) {
            fromTime = minFromDate;
        }

        int lastColor = 0;
        for (Task task : tasks) {
            if (task.getTotalTime() != 0L) {
                StatisticTimeByTaskByDateUiItem item = new StatisticTimeByTaskByDateUiItem();
                item.title = task.getTitle();
                // Every task with recorded time takes the next colour, even if it is later dropped
                // for having no time in range. With a 3-colour palette, four such tasks get
                // colours 0, 1, 2, 0.
                if (lastColor >= colors.length()) {
                    lastColor = 0;
                }
                item.color = colors.getColor(lastColor,0);
                lastColor++;

                ArrayList<AutoTimeLog> autoTimeLogs = new ArrayList<>();
                autoTimeLogs.addAll(task.getAutoTimeLogs());
                ArrayList<ManualTimeLog> manualTimeLogs = new ArrayList<>();
                manualTimeLogs.addAll(task.getManualTimeLogs());

                if (!task.getSubTasks().isEmpty()) {
                    ArrayList<SubTask> subTasks = new ArrayList<>();
                    subTasks.addAll(task.getSubTasks());
                    for (SubTask subTask : subTasks) {
                        autoTimeLogs.addAll(subTask.getAutoTimeLogs());
                        manualTimeLogs.addAll(subTask.getManualTimeLogs());
                    }
                }

                for (AutoTimeLog autoTimeLog : autoTimeLogs) {
                    // Counts a log when it overlaps the range: it starts no later than toTime, and
                    // it is either still running (stop 0) or stops no earlier than fromTime.
                    if (autoTimeLog.getTimeStart() <= toTime && (autoTimeLog.getTimeStop() == 0L || autoTimeLog.getTimeStop() >= fromTime)) {
                        long timeStart = autoTimeLog.getTimeStart();
                        if (timeStart < fromTime) {
                            timeStart = fromTime;
                        }
                        long timeStop = autoTimeLog.getTimeStop();
                        // A running log, or one that ends past the range, is cut at the range end
                        // plus one second, because toTime is the last included second. A log
                        // started at 10:00 and still running counts 14 hours in a past day ending
                        // 23:59:59. When the range ends at maxToDate, the log is cut at that
                        // moment with nothing added.
                        if (timeStop == 0L || timeStop > toTime) {
                            timeStop = toTime < maxToDate ? toTime + 1L : toTime;
                        }
                        item.autoTime += (timeStop - timeStart);
                    }
                }
                for (ManualTimeLog manualTimeLog : manualTimeLogs) {
                    // A manual entry counts whole or not at all, decided by the moment it was
                    // added, whatever its length.
                    if (Utils.between(fromTime, toTime, manualTimeLog.getAddTime())) {
                        item.manualTime += (manualTimeLog.getTime());
                    }
                }
                item.totalTime = item.autoTime + item.manualTime;
                // Drops a task only when all three sums are zero.
                if (item.totalTime == 0L && item.manualTime == 0L && item.autoTime == 0L) {
                    continue;
                }

                item.autoTimeText = Utils.timeToString(item.autoTime);
                item.manualTimeText = Utils.timeToString(item.manualTime);
                item.totalTimeText = Utils.timeToString(item.totalTime);

                // Only rows that are kept add to the footer totals.
                totalAuto += item.autoTime;
                totalManual += item.manualTime;
                totalTotal += item.totalTime;

                result.add(item);
            }
        }

        return result;
    }

    /**
     * Builds one row per interval that the Utils helper produces for the chosen interval type. The
     * logs of every task with recorded time, subtasks included, are pooled into one list and every
     * log is tested against every interval, so a log spanning two intervals is split between them.
     * Unlike the task report, intervals with no time are kept, and the footer sums all of them.
     */
    private static synchronized ArrayList<StatisticTimeByIntervalByDateUiItem> getStatisticTimeByIntervalByDate(long fromTime, long toTime, int intervalType) {
        totalAuto = 0L;
        totalManual = 0L;
        totalTotal = 0L;
        if (toTime > maxToDate) {
            toTime = maxToDate;
        }
        if (fromTime < minFromDate) {
            fromTime = minFromDate;
        }

        ArrayList<StatisticTimeByIntervalByDateUiItem> result;

        // Unknown interval codes fall back to prepareIntervalsArrayAll, as INTERVAL_ALL does.
        switch (intervalType) {
            case INTERVAL_DAY:
                result = Utils.prepareIntervalsArrayByDay(fromTime, toTime);
                break;
            case INTERVAL_WEEK:
                result = Utils.prepareIntervalsArrayByWeek(fromTime, toTime);
                break;
            case INTERVAL_MONTH:
                result = Utils.prepareIntervalsArrayByMonth(fromTime, toTime);
                break;
            case INTERVAL_YEAR:
                result = Utils.prepareIntervalsArrayByYear(fromTime, toTime);
                break;
            case INTERVAL_ALL:
                result = Utils.prepareIntervalsArrayAll(fromTime, toTime);
                break;
            default:
                result = Utils.prepareIntervalsArrayAll(fromTime, toTime);
                break;
        }

        ArrayList<Task> tasks = new ArrayList<>();
        tasks.addAll(MultiTaskTimeTrackerApplication.tasks);
        ArrayList<AutoTimeLog> autoTimeLogs = new ArrayList<>();
        ArrayList<ManualTimeLog> manualTimeLogs = new ArrayList<>();


        for (Task task : tasks) {
            if (task.getTotalTime() != 0L) {
                autoTimeLogs.addAll(task.getAutoTimeLogs());
                manualTimeLogs.addAll(task.getManualTimeLogs());

                if (!task.getSubTasks().isEmpty()) {
                    ArrayList<SubTask> subTasks = new ArrayList<>();
                    subTasks.addAll(task.getSubTasks());
                    for (SubTask subTask : subTasks) {
                        autoTimeLogs.addAll(subTask.getAutoTimeLogs());
                        manualTimeLogs.addAll(subTask.getManualTimeLogs());
                    }
                }
            }
        }

        int lastColor = 0;
        // Colours cycle by interval position and wrap as in the task report.
        for (StatisticTimeByIntervalByDateUiItem item : result) {
            if (lastColor >= colors.length()) {
                lastColor = 0;
            }
            item.color = colors.getColor(lastColor,0);
            lastColor++;

            for (AutoTimeLog autoTimeLog : autoTimeLogs) {
                // Same overlap and clipping rules as the task report, with the interval bounds;
                // only an interval ending before maxToDate gets the extra second back.
                if (autoTimeLog.getTimeStart() <= item.intervalEnd && (autoTimeLog.getTimeStop() == 0L || autoTimeLog.getTimeStop() >= item.intervalBegin)) {
                    long timeStart = autoTimeLog.getTimeStart();
                    if (timeStart < item.intervalBegin) {
                        timeStart = item.intervalBegin;
                    }
                    long timeStop = autoTimeLog.getTimeStop();
                    if (timeStop == 0L || timeStop > item.intervalEnd) {
                        if (item.intervalEnd < maxToDate) {
                            timeStop = item.intervalEnd + 1L;
                        } else {
                            timeStop = item.intervalEnd;
                        }
                    }
                    item.autoTime += (timeStop - timeStart);
                }
            }

            // Manual entries go to each interval whose bounds, as tested by Utils.between, contain
            // their add time.
            for (ManualTimeLog manualTimeLog : manualTimeLogs) {
                if (Utils.between(item.intervalBegin, item.intervalEnd, manualTimeLog.getAddTime())) {
                    item.manualTime += (manualTimeLog.getTime());
                }
            }
            item.totalTime = item.autoTime + item.manualTime;

            totalAuto+=item.autoTime;
            totalManual += item.manualTime;
            totalTotal += item.totalTime;

            item.autoTimeText = Utils.timeToString(item.autoTime);
            item.manualTimeText = Utils.timeToString(item.manualTime);
            item.totalTimeText = Utils.timeToString(item.totalTime);
        }

        return result;
    }

    /**
     * Static nested class, so it holds no implicit reference to the activity. It reads fromDate
     * and toDate when the background work runs, not when forceLoad was called, so the newest range
     * is used.
     */
    private static class ReportByTasksLoader extends AsyncTaskLoader<ArrayList<StatisticTimeByTaskByDateUiItem>> {

        public ReportByTasksLoader(Context context) {
            super(context);
        }

        @Override
        public ArrayList<StatisticTimeByTaskByDateUiItem> loadInBackground() {
            return getStatisticTimeByTaskByDate(fromDate, toDate);
        }
    }

    /**
     * Works like ReportByTasksLoader and also reads currentInterval when it runs.
     */
    private static class ReportByIntervalsLoader extends AsyncTaskLoader<ArrayList<StatisticTimeByIntervalByDateUiItem>> {

        public ReportByIntervalsLoader(Context context) {
            super(context);
        }

        @Override
        public ArrayList<StatisticTimeByIntervalByDateUiItem> loadInBackground() {
            return getStatisticTimeByIntervalByDate(fromDate, toDate, currentInterval);
        }
    }
}
