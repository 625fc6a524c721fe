/*
 * Main screen that lists either active or archived tasks and shows a floating bar for the running
 * timer. On creation a background loader reads tasks, subtasks and time logs from the database
 * into the application's shared static collections and restores the active task, subtask and log.
 * When it finishes, fillTaskList filters the shared task list by the current mode into taskList,
 * sorts it by the user's setting and redraws the adapter. A broadcast receiver takes timer ticks
 * from TaskTimerService and updates the bar and the adapter's time views on the UI thread; the bar
 * is meant to appear only while a log is open and the adapter's stop button is off screen. Child
 * screens report back through onActivityResult, which redraws one row by position or rebuilds the
 * whole list, and finishing may first show a feedback dialog.
 */
package com.privinix.multitask.timetracker.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;
import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.ManualTimeLog;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.beans.TaskSortNewToBottom;
import com.privinix.multitask.timetracker.beans.TaskSortNewToTop;
import com.privinix.multitask.timetracker.config.AppConfig;
import com.privinix.multitask.timetracker.config.UserSettings;
import com.privinix.multitask.timetracker.ui.adapter.TaskAdapter;
import com.privinix.multitask.timetracker.ui.service.TaskTimerService;
import com.privinix.multitask.timetracker.util.DbHelper;
import com.privinix.multitask.timetracker.util.OnStartDragListener;
import com.privinix.multitask.timetracker.util.SimpleItemTouchHelperCallback;
import com.privinix.multitask.timetracker.util.TestDataTemplates;
import com.privinix.multitask.timetracker.util.Utils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnStartDragListener {
    private static final String TAG = "MainActivity";
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult; RC_EDIT_TASK
     * is used for both the edit screen and the archived-task screen.
     */
    private static final int RC_NEW_TASK = 10001;
    private static final int RC_EDIT_TASK = 10002;
    private static final int RC_TIME_LOG = 10003;
    private RecyclerView recyclerView;
    private TaskAdapter adapter;
    private DrawerLayout drawer;
    private FloatingActionButton fab;
    private ItemTouchHelper mItemTouchHelper;
    private NavigationView navigationView;
    /**
     * Rows currently shown, handed to the adapter by reference, so fillTaskList clears and refills
     * this same list instead of assigning a new one.
     */
    private ArrayList<Task> taskList = new ArrayList<>();
    /**
     * Current mode; it decides which tasks fillTaskList keeps, which screen editTask opens and
     * what Back does.
     */
    private boolean isArchive = false;
    private ProgressBar progressBar;
    /**
     * Arguments for the task loader, which ignores them.
     */
    private static final Bundle LOADER_BUNDLE = new Bundle();
    private static final int LOADER_ID = 1;
    /**
     * Static, so the flag is not tied to one activity instance; it is set when settings are opened
     * and cleared by the next onResume after one reload.
     */
    private static boolean isRefreshOnResume=false;

    private TextView activeTimerTitle;
    private TextView activeTimerCurrentTime;
    private TextView activeTimerTotalTime;
    private TextView activeTimerLimit;
    private ImageView activeTimerStopView;

    private View activeTimerLayout;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives ticks for the whole
     * life of the activity.
     */
    private TimerBroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the layout is inflated.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.active);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        activeTimerLayout = findViewById(R.id.activeTimerLayout);
        activeTimerStopView = (ImageView) findViewById(R.id.imageTimer);
        activeTimerTitle = (TextView) findViewById(R.id.textTitle);
        activeTimerTotalTime = (TextView) findViewById(R.id.textTime);
        activeTimerLimit = (TextView) findViewById(R.id.textTimeLimit);
        activeTimerCurrentTime = (TextView) findViewById(R.id.textCurrentTime);

        // Tapping the bar scrolls to the running task: first by the adapter's active position, and
        // when that is -1, by locating the application's active task in taskList; if neither finds
        // it, the tap does nothing.
        activeTimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    if (adapter.getActivePosition() != -1) {
                        recyclerView.smoothScrollToPosition(adapter.getActivePosition());
                    } else {
                        if (Utils.isHaveOpenActiveLog() && MultiTaskTimeTrackerApplication.activeTask != null) {
                            if (taskList.contains(MultiTaskTimeTrackerApplication.activeTask)) {
                                recyclerView.smoothScrollToPosition(taskList.indexOf(MultiTaskTimeTrackerApplication.activeTask));
                            }
                        }
                    }
                }
            }
        });

        // The bar's stop icon closes the open auto log, fades the bar out, and clears the
        // adapter's cached time views before redrawing every row.
        activeTimerStopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.stopCurrentAutoTimeLog(MainActivity.this);
                hideActiveTimer();
                if (adapter != null) {
                    adapter.clearTimeViews();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        adapter = new TaskAdapter(this, taskList);
        recyclerView.setAdapter(adapter);
        // Column count by screen: extra-large screens get 4 staggered columns in landscape and 2
        // in portrait; other screens get 2 in landscape and a plain single-column list in
        // portrait.
        if (isXLargeTablet(this)) {
            if (isLandscapeOrientation(this)) {
                StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(gridLayoutManager);
            } else {
                StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(gridLayoutManager);
            }
        } else {
            if (isLandscapeOrientation(this)) {
                StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(gridLayoutManager);
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
            }
        }

        // While a log is open, every scroll re-checks the adapter's stop button: if any part of it
        // is visible the bar hides, otherwise it shows, so the two controls are not shown
        // together.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (Utils.isHaveOpenActiveLog()) {
                    if (isStopTimerButtonOnScreen()) {
                        hideActiveTimer();
                    } else {
                        showActiveTimer();
                    }
                }
            }
        });

        // Drag and swipe are handled through the adapter; onStartDrag below hands drag starts from
        // rows to this helper.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        //OnClickListener points to create new task activity
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, NewTaskActivity.class);
                startActivityForResult(intent, RC_NEW_TASK);
            }
        });

        // set toggle for opening/closing the drawer
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation icon; syncState makes the icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        assert navigationView != null;
        // The drawer starts on Active to match isArchive being false.
        navigationView.setCheckedItem(R.id.nav_active);
        //attach receiver for drawer menu onClick events
        navigationView.setNavigationItemSelectedListener(this);

        //use Loader to get data from DB asynchronously
        progressBar.setVisibility(View.VISIBLE);
        // The loader returns nothing and instead fills the application's shared collections;
        // onLoadFinished then builds the visible list from them. TaskLoader does not override
        // onStartLoading, so forceLoad is what starts the background read.
        getSupportLoaderManager().initLoader(LOADER_ID, LOADER_BUNDLE, new LoaderManager.LoaderCallbacks<Void>() {
            @Override
            public Loader<Void> onCreateLoader(int id, Bundle args) {
                return new TaskLoader(MainActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<Void> loader, Void data) {
                // fillTaskList also hides the progress bar shown just before the load started.
                fillTaskList();
            }

            @Override
            public void onLoaderReset(Loader<Void> loader) {

            }
        }).forceLoad();

        // The receiver is registered before the service is started, so ticks sent once the service
        // runs reach it.
        mReceiver = new TimerBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskTimerService.ACTION_TIMER_TICK);
        registerReceiver(mReceiver, filter);
        startService(new Intent(this, TaskTimerService.class));


        // The changelog opens once per app version: the version is recorded as shown first, so the
        // dialog does not come back on the next launch of the same version.
        if(!UserSettings.getInstance().isChangelogShowed(MultiTaskTimeTrackerApplication.versionName)){
            UserSettings.getInstance().changelogShowed(MultiTaskTimeTrackerApplication.versionName);
            showChangelog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only after a visit to settings; sort settings are reloaded before the refill because
        // fillTaskList reads isNewToBottom to choose the comparator.
        if (isRefreshOnResume) {
            UserSettings.getInstance().loadSortSettings();
            fillTaskList();
            isRefreshOnResume=false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Cleanup order: drop the adapter's time views, stop receiving ticks, then tell the timer
        // service to stop through an ACTION_STOP_SERVICE broadcast.
        if (adapter != null) {
            adapter.clearTimeViews();
        }
        unregisterReceiver(mReceiver);
        Intent broadcast = new Intent();
        broadcast.setAction(TaskTimerService.ACTION_STOP_SERVICE);
        sendBroadcast(broadcast);

        super.onDestroy();
    }

    //Check if tablet xLarge
    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits of screenLayout; the size constants rise from small to xlarge, so
        // the >= test is true for xlarge and any larger class.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    //Check if landscape orientation
    private static boolean isLandscapeOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    //handle NavigationDrawer
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then leaves the archive for the active list, and only
        // in active mode leaves the activity through the default handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (isArchive) {
            openActive();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the three menu actions report the click as consumed; any other item is
        // left to the superclass.
        boolean result = true;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings action opens the test-data screen here, not the settings screen used by
            // the drawer.
            startActivity(new Intent(this, FillTestDataActivity.class));

        } else if (id == R.id.action_base_demo) {
            // Fills demo data through TestDataTemplates for the current language; the visible list
            // is not rebuilt in this branch.
            TestDataTemplates.fillByLanguage(this);
        } else if (id == R.id.action_clear_db) {
            DbHelper.getInstance().clearDb();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Active and Archive switch mode in place and close the drawer with its animation; the
        // other entries open a separate screen and close the drawer at once, without animation.
        if (id == R.id.nav_active) {
            // Handle open active tasks
            openActive();
            drawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_archive) {
            // Hande open archive tasks
            openArchive();
            drawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_statistic) {
            Intent intent = new Intent(this, StatisticActivity.class);
            startActivity(intent);
            drawer.closeDrawer(GravityCompat.START, false);
        } else if (id == R.id.nav_settings) {
            // Makes the next onResume reload sort settings and rebuild the list, so a sort order
            // changed in settings shows on return.
            MainActivity.isRefreshOnResume = true;
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            drawer.closeDrawer(GravityCompat.START, false);
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            drawer.closeDrawer(GravityCompat.START, false);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //if result is ok
        if (resultCode == RESULT_OK) {
            // A new task changes the list's contents, so it is rebuilt from the shared tasks
            // rather than updated by position.
            if (requestCode == RC_NEW_TASK) {
                fillTaskList();
            } else if (requestCode == RC_EDIT_TASK) {
                if (adapter != null) {
                    //if position of changed task is received...
                    if (data != null && data.hasExtra("taskPosition") && data.getIntExtra("taskPosition", -1) != -1) {
                        //... than tell adapter that item is changes
                        adapter.notifyItemChanged(data.getIntExtra("taskPosition", -1));
                    } else {
                        //else: refill list and return fab to visible
                        fillTaskList();
                        if (fab.getVisibility() == View.GONE) {
                            fab.show();
                        }
                    }
                }
            } else if (requestCode == RC_TIME_LOG) {
                if (adapter != null) {
                    // Same choice as for edits: a returned position redraws one row, otherwise the
                    // whole list is rebuilt; the add button is not touched here.
                    if (data != null && data.hasExtra("taskPosition") && data.getIntExtra("taskPosition", -1) != -1) {
                        adapter.notifyItemChanged(data.getIntExtra("taskPosition", -1));
                    } else {
                        fillTaskList();
                    }
                }
            }
        }
    }

    /**
     * Opens the archived-task screen in archive mode and the edit screen otherwise, both under
     * RC_EDIT_TASK, passing the task id and its row so the result can target that row; position
     * must be a valid index into taskList.
     */
    public void editTask(View view, int position) {
        Task task = taskList.get(position);
        Intent intent;

        if (isArchive) {
            intent = new Intent(this, ArchivedTaskActivity.class);
        } else {
            intent = new Intent(this, EditTaskActivity.class);
        }
        intent.putExtra("taskId", task.getId());
        intent.putExtra("taskPosition", position);
        //start new activity with animatin from view coordinates
        ActivityCompat.startActivityForResult(this, intent, RC_EDIT_TASK,
                ActivityOptionsCompat.makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()).toBundle());
    }

    /**
     * Opens the time-log screen for the task at position, passing id and row so onActivityResult
     * can redraw just that row.
     */
    public void openTimeLog(View view, int position) {
        Task task = taskList.get(position);
        Intent intent = new Intent(this, TimeLogTaskActivity.class);
        intent.putExtra("taskId", task.getId());
        intent.putExtra("taskPosition", position);
        //start new activity with animatin from view coordinates
        ActivityCompat.startActivityForResult(this, intent, RC_TIME_LOG,
                ActivityOptionsCompat.makeScaleUpAnimation(view, view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()).toBundle());
    }

    /**
     * The enabled flag works as an animation lock: it is false while a fade runs, so a show or
     * hide asked for during a fade is ignored.
     */
    public void showActiveTimer() {
        if (activeTimerLayout.getVisibility() == View.GONE) {
            if(Utils.isHaveOpenActiveLog() && activeTimerLayout.isEnabled()) {
                // Text is filled before the bar becomes visible, so the fade-in does not start
                // with stale values.
                setActiveTimer();
                activeTimerLayout.setVisibility(View.VISIBLE);
                activeTimerLayout.setEnabled(false);
                activeTimerLayout.setAlpha(0);
                // Fades in over 500 ms from alpha 0 and unlocks the bar only when the animation
                // ends.
                activeTimerLayout.animate().alpha(1)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                activeTimerLayout.setEnabled(true);
                            }
                        });
            }
        }
    }

    public void hideActiveTimer() {

        // Visibility turns GONE only when the fade-out ends, so during the fade the bar still
        // reads VISIBLE and showActiveTimer leaves it alone.
        if (activeTimerLayout.getVisibility() == View.VISIBLE) {
            if(activeTimerLayout.isEnabled()) {
                activeTimerLayout.setEnabled(false);
                activeTimerLayout.animate().alpha(0)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                activeTimerLayout.setVisibility(View.GONE);
                                activeTimerLayout.setEnabled(true);
                            }
                        });
            }
        }
    }

    /**
     * Fills the bar from the application's active task, preferring the active subtask's title, and
     * does nothing when no log is open or no task is active.
     */
    public void setActiveTimer() {
        if (Utils.isHaveOpenActiveLog() && MultiTaskTimeTrackerApplication.activeTask != null) {
            Task task = MultiTaskTimeTrackerApplication.activeTask;
            if (MultiTaskTimeTrackerApplication.activeSubTask != null) {
                activeTimerTitle.setText(MultiTaskTimeTrackerApplication.activeSubTask.getTitle());
            } else {
                activeTimerTitle.setText(task.getTitle());
            }
            // A limit of zero or less counts as no limit, so the limit label is hidden.
            if (task.getTimeLimit() > 0) {
                activeTimerLimit.setText(Utils.timeToString(task.getTimeLimit()));
                activeTimerLimit.setVisibility(View.VISIBLE);
            } else {
                activeTimerLimit.setVisibility(View.GONE);
            }
            // In countdown mode the remaining time is shown: with a limit of 3600 and a total of
            // 1000 it passes 2600 to timeToString; past the limit the difference turns negative.
            if (task.isLimitAsCountdown() && task.getTimeLimit() > 0) {
                activeTimerTotalTime.setText(Utils.timeToString(task.getTimeLimit() - task.getTotalTime()));
            } else {
                activeTimerTotalTime.setText(Utils.timeToString(task.getTotalTime()));
            }

            // The total is colored as over the limit only when a limit exists and the total is
            // strictly greater; equal to the limit keeps the normal color.
            if (task.getTimeLimit() > 0 && task.getTotalTime() > task.getTimeLimit()) {
                activeTimerTotalTime.setTextColor(getResources().getColor(R.color.colorStatusOverLimitBackground));
            } else {
                activeTimerTotalTime.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            }
        }
    }

    /**
     * Runs on every tick and after each list rebuild, so it both refreshes a visible bar and
     * brings back a hidden one.
     */
    private void updateActiveTimer() {
        if (activeTimerLayout.getVisibility() == View.VISIBLE) {
            // if user see stop button or no active log - hide active timer
            if (!Utils.isHaveOpenActiveLog() || isStopTimerButtonOnScreen() || MultiTaskTimeTrackerApplication.activeTask == null) {
                hideActiveTimer();
            } else {
                Task task = MultiTaskTimeTrackerApplication.activeTask;

                if (task.isLimitAsCountdown() && task.getTimeLimit() > 0) {
                    activeTimerTotalTime.setText(Utils.timeToString(task.getTimeLimit() - task.getTotalTime()));
                } else {
                    activeTimerTotalTime.setText(Utils.timeToString(task.getTotalTime()));
                }

                // The current-session time is written only here, so it updates on ticks and is not
                // set by setActiveTimer.
                activeTimerCurrentTime.setText(Utils.timeToString(task.getCurrentTime()));

                // This path only switches the color to over-limit; the normal color is set again
                // by setActiveTimer the next time the bar is shown.
                if (task.getTimeLimit() > 0 && task.getTotalTime() > task.getTimeLimit()) {
                    activeTimerTotalTime.setTextColor(getResources().getColor(R.color.colorStatusOverLimitBackground));
                }
            }
        } else {
            //if user are not see stop button - show active timer
            if (Utils.isHaveOpenActiveLog() && !isStopTimerButtonOnScreen()) {
                // A hidden bar reappears once a log is open and the stop button is not visible,
                // for example after the row has scrolled away.
                showActiveTimer();
            }
        }
    }


    /**
     * Reports whether the adapter's current stop button is at least partly visible, and false when
     * there is no adapter, no button, or the button is not attached to a window.
     */
    public boolean isStopTimerButtonOnScreen() {

        boolean isOnScreen = false;
        if (adapter != null) {
            if (adapter.stopTimerButton != null && adapter.stopTimerButton.getWindowToken() != null) {
                Rect scrollBounds = new Rect();
                recyclerView.getHitRect(scrollBounds);

                // getLocalVisibleRect writes the button's visible area into the rect passed in and
                // returns true when any part of the button is visible.
                isOnScreen = adapter.stopTimerButton.getLocalVisibleRect(scrollBounds);
            }
        }

        return isOnScreen;
    }

    /**
     * Fill task list with archived or not archived tasks, depending on the current mode,
     * sort it by the user's setting and refresh the active timer.
     */
    private void fillTaskList() {
        // Hidden first, so the progress bar goes away even when there is no adapter.
        progressBar.setVisibility(View.GONE);
        if (adapter != null) {
            ArrayList<Task> tasksCopy = new ArrayList<>();
            // Filtering works on a copy of the shared task list, so the loop does not iterate that
            // list directly.
            tasksCopy.addAll(MultiTaskTimeTrackerApplication.tasks);

            taskList.clear();
            for (Task task : tasksCopy) {
                // Keeps a task when its archived state matches the mode: archive mode keeps only
                // STATUS_ARCHIVED tasks, active mode keeps every task with any other status.
                if (((task.getStatus() == Task.STATUS_ARCHIVED) == isArchive)) {
                    taskList.add(task);
                }
            }
            //get method for sort from settings
            if(UserSettings.getInstance().isNewToBottom) {
                // The comparator comes from the user's setting, which onResume reloads after a
                // visit to settings.
                Collections.sort(taskList, new TaskSortNewToBottom());
            } else {
                Collections.sort(taskList, new TaskSortNewToTop());
            }
            adapter.notifyDataSetChanged();
        }
        // Runs even without an adapter, so the bar's state always follows a rebuild.
        updateActiveTimer();
    }

    private void openArchive() {
        // Switching only when the mode changes, so choosing Archive again does not rebuild the
        // list; the add button becomes invisible since new tasks are created from the active list.
        if (!isArchive) {
            isArchive = true;
            fab.setVisibility(View.INVISIBLE);
            setTitle(R.string.archive);
            fillTaskList();
        }
    }

    private void openActive() {
        // Also re-checks Active in the drawer, because onBackPressed can reach this method without
        // a drawer tap.
        if (isArchive) {
            isArchive = false;
            navigationView.setCheckedItem(R.id.nav_active);
            fab.setVisibility(View.VISIBLE);
            setTitle(R.string.active);
            fillTaskList();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by rows to begin a drag through the helper attached in onCreate.
        mItemTouchHelper.startDrag(viewHolder);
    }


    @Override
    public void finish() {
        // Threshold is in the units totalLoggedTime is summed in (differences of log stop and
        // start). The dialog replaces finishing; its negative button calls finish again and cancel
        // finishes without marking the request.
        if (MultiTaskTimeTrackerApplication.totalLoggedTime > 7200L && !UserSettings.getInstance().isFeedbackRequested) {
            showFeedbackRequestDialog();
        } else {
            super.finish();
        }

    }

    private void showFeedbackRequestDialog() {

        // The dialog takes the place of finishing: it appears in finish and each button decides
        // whether the activity actually closes.
        new MaterialDialog.Builder(this)
                .title(R.string.request_feedback_title)
                .content(R.string.request_feedback_content)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Yes records the request and opens AppConfig.APP_LINK in a viewer; the
                        // activity is left open.
                        UserSettings.getInstance().feedbackRequested();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.APP_LINK));
                        startActivity(intent);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        UserSettings.getInstance().feedbackRequested();
                        // No records the request and then calls finish again, which checks the
                        // feedback flag a second time.
                        MainActivity.this.finish();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling skips this class's finish and closes the activity directly,
                        // without recording the request.
                        MainActivity.super.finish();
                    }
                })
                .show();
    }

    /**
     * Turns timer tick broadcasts into UI updates; one runnable is built once and reused for every
     * tick.
     */
    private class TimerBroadcastReceiver extends BroadcastReceiver {

        Runnable updateViewRunnable = new Runnable() {
            @Override
            public void run() {
                updateActiveTimer();
                // Relies on the adapter being set; onReceive checks it before posting.
                adapter.updateTimeViews();
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_TIMER_TICK is handled, matching the single action in the filter
            // registered in onCreate.
            if (intent.getAction().equals(TaskTimerService.ACTION_TIMER_TICK)) {
                if (adapter != null) {
                    runOnUiThread(updateViewRunnable);
                }
            }
        }
    }

    /**
     * Static nested loader, so it holds no reference to the activity and uses getContext for its
     * one broadcast.
     */
    private static class TaskLoader extends AsyncTaskLoader<Void> {

        public TaskLoader(Context context) {
            super(context);
        }

        @Override
        public Void loadInBackground() {
            //read data from db
            ArrayList<Task> taskArrayList = DbHelper.getInstance().loadTasksFromDb();
            // Everything is read first and linked afterwards, in dependency order: tasks, then
            // subtasks that look up their task, then logs that look up a task or subtask, and
            // finally the computed times.
            ArrayList<SubTask> subTaskArrayList = DbHelper.getInstance().loadSubTasksFromDb();
            ArrayList<AutoTimeLog> autoTimeLogArrayList = DbHelper.getInstance().loadAutoTimeLogsFromDb();
            ArrayList<ManualTimeLog> manualTimeLogArrayList = DbHelper.getInstance().loadManualTimeLogsFromDb();

            //fill tasks map
            for (Task task : taskArrayList) {
                // Tasks are keyed by id so the loops below can find their parents.
                MultiTaskTimeTrackerApplication.tasksMap.put(task.getId(), task);
            }
            //fill subtasks map and add subtasks to tasks
            for (SubTask subTask : subTaskArrayList) {
                MultiTaskTimeTrackerApplication.subTasksMap.put(subTask.getId(), subTask);
                // A subtask whose task id is not found is still put in the subtask map but is
                // attached to no task.
                Task task = MultiTaskTimeTrackerApplication.tasksMap.get(subTask.getTaskId());
                if (task != null) {
                    subTask.setTask(task);
                    task.getSubTasks().add(subTask);
                }
            }
            //fill autoTimeLog map
            MultiTaskTimeTrackerApplication.totalLoggedTime = 0;
            HashMap<String, AutoTimeLog> autoTimeLogMap = new HashMap<>();
            for (AutoTimeLog autoTimeLog : autoTimeLogArrayList) {
                if (autoTimeLog.getTimeStop() != 0) {
                    MultiTaskTimeTrackerApplication.totalLoggedTime += autoTimeLog.getTimeStop() - autoTimeLog.getTimeStart();
                }
                // Kept in a local map so the active log can be restored by id below.
                autoTimeLogMap.put(autoTimeLog.getId(), autoTimeLog);
                // logsStartDate only moves to an earlier non-zero start; it is not reset here, so
                // an earlier value already stored stays in place.
                if (autoTimeLog.getTimeStart() != 0 && autoTimeLog.getTimeStart() < MultiTaskTimeTrackerApplication.logsStartDate) {
                    MultiTaskTimeTrackerApplication.logsStartDate = autoTimeLog.getTimeStart();
                }
                // An empty subtask id means the log belongs to the task itself; otherwise it goes
                // to its subtask, and a log whose owner is not found is attached nowhere.
                if (autoTimeLog.getSubTaskId().isEmpty()) {
                    Task task = MultiTaskTimeTrackerApplication.tasksMap.get(autoTimeLog.getTaskId());
                    if (task != null) {
                        task.getAutoTimeLogs().add(autoTimeLog);
                    }
                } else {
                    SubTask subTask = MultiTaskTimeTrackerApplication.subTasksMap.get(autoTimeLog.getSubTaskId());
                    if (subTask != null) {
                        subTask.getAutoTimeLogs().add(autoTimeLog);
                    }
                }
            }

            //add manual logs to tasks
            for (ManualTimeLog manualTimeLog : manualTimeLogArrayList) {
                // Manual logs move logsStartDate earlier by their add time and are attached like
                // auto logs, to the task when the subtask id is empty and to the subtask
                // otherwise.
                if (manualTimeLog.getAddTime() != 0 && manualTimeLog.getAddTime() < MultiTaskTimeTrackerApplication.logsStartDate) {
                    MultiTaskTimeTrackerApplication.logsStartDate = manualTimeLog.getAddTime();
                }
                if (manualTimeLog.getSubTaskId().isEmpty()) {
                    Task task = MultiTaskTimeTrackerApplication.tasksMap.get(manualTimeLog.getTaskId());
                    if (task != null) {
                        task.getManualTimeLogs().add(manualTimeLog);
                    }
                } else {
                    SubTask subTask = MultiTaskTimeTrackerApplication.subTasksMap.get(manualTimeLog.getSubTaskId());
                    if (subTask != null) {
                        subTask.getManualTimeLogs().add(manualTimeLog);
                    }
                }
            }

            for (Task task : taskArrayList) {
                // Times are computed only after all logs are attached, since fillTimes works from
                // the task's attached data.
                task.fillTimes();
            }

            // Replaces the contents of the shared list while keeping the same list object.
            MultiTaskTimeTrackerApplication.tasks.clear();
            MultiTaskTimeTrackerApplication.tasks.addAll(taskArrayList);

            // Active ids come from the user settings; an id missing from the maps leaves the
            // active field null.
            if (!UserSettings.getInstance().activeTaskId.isEmpty()) {
                MultiTaskTimeTrackerApplication.activeTask = MultiTaskTimeTrackerApplication.tasksMap.get(UserSettings.getInstance().activeTaskId);
            }
            if (!UserSettings.getInstance().activeSubTaskId.isEmpty()) {
                MultiTaskTimeTrackerApplication.activeSubTask = MultiTaskTimeTrackerApplication.subTasksMap.get(UserSettings.getInstance().activeSubTaskId);
            }
            if (!UserSettings.getInstance().activeAutoTimeLogId.isEmpty()) {
                MultiTaskTimeTrackerApplication.activeAutoTimeLog = autoTimeLogMap.get(UserSettings.getInstance().activeAutoTimeLogId);
            }
            //stop timer if no active log was restored
            if (MultiTaskTimeTrackerApplication.activeAutoTimeLog == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(TaskTimerService.ACTION_STOP_TIMER);
                getContext().sendBroadcast(broadcast);
            }
            return null;
        }
    }

    private void showChangelog() {
        int accentColor = ThemeSingleton.get().widgetColor;
        // A zero theme widget color falls back to the app's accent color.
        if (accentColor == 0)
            accentColor = ContextCompat.getColor(MainActivity.this, R.color.colorAccent);
        ChangelogDialog.create(false, accentColor)
                .show(getSupportFragmentManager(), "changelog");
    }
}
