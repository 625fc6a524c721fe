/*
 * Shows the time log of one task as a list that merges the automatic and manual log entries of the
 * task and of all its subtasks. The task is looked up in the application's shared tasks map using
 * the "taskId" extra. onCreate sets up the list and a receiver for timer tick broadcasts, then
 * fillTimeList turns every log into a TimeLogUiItem sorted by timestamp through the shared
 * comparator. The menu can flip the sort order or open a dialog that saves a manual entry adding
 * or removing time. Each tick asks the adapter to refresh its time views on the UI thread, and
 * onDestroy undoes the setup.
 */
package com.privinix.multitask.timetracker.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;
import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.ManualTimeLog;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.beans.TimeLogUiItem;
import com.privinix.multitask.timetracker.ui.adapter.TimeLogAdapter;
import com.privinix.multitask.timetracker.ui.service.TaskTimerService;
import com.privinix.multitask.timetracker.util.DividerItemDecoration;
import com.privinix.multitask.timetracker.util.InputFilterMinMax;
import com.privinix.multitask.timetracker.util.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class TimeLogTaskActivity extends AppCompatActivity{

    private TimeLogAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Backing list handed to the adapter by reference, so every change to it must be followed by
     * notifyDataSetChanged for the screen to follow.
     */
    private ArrayList<TimeLogUiItem> timeList = new ArrayList<>();

    /**
     * Resolved once in onCreate and stays null when the activity finishes early, which is why
     * onCreateOptionsMenu checks it.
     */
    private Task task;
    /**
     * Color palette for subtasks, held from onCreate until it is recycled in onDestroy.
     */
    private TypedArray colors;
    /**
     * Starts true because fillTimeList sorts in ascending order; the sort item and the add dialog
     * both read it.
     */
    private boolean isAscending = true;
    private TimerBroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a missing or empty id the activity finishes without any setup, leaving adapter,
        // colors and receiver null.
        Intent intent = getIntent();
        String taskId = intent.getStringExtra("taskId");

        if (taskId == null || taskId.isEmpty()){
            finish();
        } else {
            // An id that is not in the shared map also ends the activity.
            task =  MultiTaskTimeTrackerApplication.tasksMap.get(taskId);
            if (task == null){
                finish();
            } else {
                setContentView(R.layout.activity_task_timelog);

                colors = getResources().obtainTypedArray(R.array.colors);

                recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                adapter = new TimeLogAdapter(this, timeList);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));

                RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
                recyclerView.addItemDecoration(itemDecoration);

                // Registered only for the tick action and unregistered in onDestroy, so ticks
                // arrive only while this screen exists.
                mReceiver = new TimerBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(TaskTimerService.ACTION_TIMER_TICK);

                registerReceiver(mReceiver, intentFilter);

                setupActionBar();
                // Runs last because it needs the adapter and the colors created above.
                fillTimeList();

            }

        }
    }

    @Override
    protected void onDestroy() {
        // The adapter, colors and receiver stay null when onCreate finished early, so each is
        // checked before cleanup.
        if (adapter != null){
            adapter.clearTimeViews();
        }
        if (colors != null) {
            colors.recycle();
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /**
     * Set up the {@link ActionBar}.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is only set when a support action bar is present.
            setTitle(R.string.time_log);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.time_log, menu);

        // For an archived task the edit item is hidden, so manual time can't be added from this
        // screen.
        if (task != null && task.getStatus() == Task.STATUS_ARCHIVED){
            MenuItem editMenuItem = menu.findItem(R.id.action_edit);
            editMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_sort){
            // Flips the flag first so that the icon and the reversal below agree with the new
            // order.
            isAscending = !isAscending;
            if (isAscending){
                item.setIcon(R.drawable.ic_sort_descending);
            } else {
                item.setIcon(R.drawable.ic_sort_ascending);
            }

            // Reversing is enough here because fillTimeList and the add dialog always leave the
            // list sorted by timestamp. Each tap flips the current order, and the icon shows the
            // order the next tap will give.
            Collections.reverse(timeList);
            adapter.notifyDataSetChanged();
        } else if (id == R.id.action_edit){
            addManualTimeLogDialogForTask();
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    private void addManualTimeLogDialogForTask(){
        LayoutInflater inflater = getLayoutInflater();
        final View viewInflated = inflater.inflate(R.layout.add_manual_time_log_dialog, null);
        final EditText hours = (EditText) viewInflated.findViewById(R.id.editHours);
        // The hours field is limited to 0..999 and the minutes field to 0..9999 by
        // InputFilterMinMax.
        hours.setFilters(new InputFilter[]{ new InputFilterMinMax(0, 999)});
        final EditText minutes = (EditText) viewInflated.findViewById(R.id.editMinutes);
        minutes.setFilters(new InputFilter[]{ new InputFilterMinMax(0, 9999)});
        minutes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Both fields are passed to Utils.minutesToHours whenever the minutes field
                    // loses focus.
                    Utils.minutesToHours(minutes, hours);
                }
            }
        });
        final RadioGroup radioGroup = (RadioGroup) viewInflated.findViewById(R.id.modeGroup);

        // The positive button gets a null listener here and a real one after show(), so a click
        // runs the checks below instead of closing the dialog at once.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.manual_correction_title)
                .setView(viewInflated)
                .setPositiveButton(R.string.add, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean isRemoveTime;

                // Only the remove radio button selects removal; any other choice, including none,
                // adds time.
                if (radioGroup.getCheckedRadioButtonId() == R.id.radioButtonRmove) {
                    isRemoveTime = true;
                } else {
                    isRemoveTime = false;
                }

                // An empty field counts as zero, so filling in only minutes or only hours works.
                int hoursTotal = 0;
                if (!hours.getText().toString().trim().isEmpty()) {
                    hoursTotal = Integer.valueOf(hours.getText().toString().trim());
                }

                int minutesTotal = 0;
                if (!minutes.getText().toString().trim().isEmpty()) {
                    minutesTotal = Integer.valueOf(minutes.getText().toString().trim());
                }

                long timeTotalAdd = Utils.getSecondsFromHoursAndMinutes(hoursTotal, minutesTotal);

                // A zero total shows an error toast and keeps the dialog open for correction.
                if (timeTotalAdd == 0) {
                    Toast.makeText(TimeLogTaskActivity.this.getBaseContext(), R.string.empty_time_error, Toast.LENGTH_LONG).show();
                } else if (isRemoveTime && (timeTotalAdd > task.getTotalTime())) {
                    Toast.makeText(TimeLogTaskActivity.this.getBaseContext(), R.string.many_time_to_remove_error, Toast.LENGTH_LONG).show();
                } else {
                    ManualTimeLog manualTimeLog = new ManualTimeLog();
                    manualTimeLog.setId(Utils.newId());
                    manualTimeLog.setTaskId(task.getId());
                    // The add time is kept in seconds; for example, 12345678 ms becomes 12345 s,
                    // and the display code multiplies it back by 1000 for Date.
                    manualTimeLog.setAddTime(System.currentTimeMillis() / 1000L);

                    if (isRemoveTime){
                        // A removal is stored as a negative duration rather than as a separate
                        // kind of log.
                        manualTimeLog.setTime(-timeTotalAdd);
                    } else {
                        manualTimeLog.setTime(timeTotalAdd);
                    }

                    // The log is saved, added to the task's manual logs and only then is fillTimes
                    // called, so that call sees the new entry.
                    manualTimeLog.saveToDb();
                    task.getManualTimeLogs().add(manualTimeLog);
                    task.fillTimes();

                    TimeLogUiItem timeLogUiItem = new TimeLogUiItem();

                    // As in fillTimeList, a title is shown only when the task has subtasks and the
                    // log has no subtask id.
                    if (!task.getSubTasks().isEmpty()){
                        if(manualTimeLog.getSubTaskId().isEmpty()){
                            timeLogUiItem.title = task.getTitle();
                        }
                    }
                    if (manualTimeLog.getAddTime() != 0L){
                        timeLogUiItem.timestamp = manualTimeLog.getAddTime();
                        timeLogUiItem.timeStart = DateFormat.getDateTimeInstance().format(new Date(manualTimeLog.getAddTime() * 1000L));
                    }

                    if (manualTimeLog.getTime() != 0L){
                        timeLogUiItem.timeTotal = Utils.timeToString(manualTimeLog.getTime());
                    }

                    // The new item is built the same way fillTimeList builds manual entries, so
                    // the list does not have to be rebuilt.
                    timeList.add(timeLogUiItem);
                    // The new entry is appended and then the whole list is sorted again by
                    // timestamp, and reversed when the list is shown in descending order.
                    Collections.sort(timeList, comparator);
                    if (!isAscending) {
                        Collections.reverse(timeList);
                    }

                    adapter.notifyDataSetChanged();

                    // Marks the result OK and passes back the launching intent, telling the caller
                    // that the task's time changed.
                    setResult(RESULT_OK, getIntent());

                    // The dialog is dismissed only after a successful save; the error branches
                    // leave it open.
                    dialog.dismiss();
                }
            }
        });


    }

    /**
     * Works on copies of the task's log lists, so adding subtask logs below does not change the
     * task's own lists.
     */
    private void fillTimeList(){
        if (adapter != null) {
            timeList.clear();

            ArrayList<AutoTimeLog> autoTimeLogs = new ArrayList<>();
            autoTimeLogs.addAll(task.getAutoTimeLogs());

            ArrayList<ManualTimeLog> manualTimeLogs = new ArrayList<>();
            manualTimeLogs.addAll(task.getManualTimeLogs());

            HashMap<String, String> titlesMap = new HashMap<>();
            HashMap<String, Integer> colorsMap = new HashMap<>();
            boolean isHaveSubTasks = !task.getSubTasks().isEmpty();
            // An entry can be marked active only if an open active log exists and this task is the
            // application's active task, matched by reference.
            boolean isHaveActiveLog = (Utils.isHaveOpenActiveLog() && (task == MultiTaskTimeTrackerApplication.activeTask));

            int colorIndex = 0;
            if (isHaveSubTasks) {
                ArrayList<SubTask> subTasks = new ArrayList<>();
                subTasks.addAll(task.getSubTasks());

                for (SubTask subTask : subTasks) {

                    // Colors cycle through the palette; with 3 colors and 5 subtasks the indices
                    // used are 0, 1, 2, 0, 1.
                    if (colorIndex >= colors.length()){
                        colorIndex = 0;
                    }

                    colorsMap.put(subTask.getId(), colors.getColor(colorIndex, 0));
                    colorIndex++;

                    titlesMap.put(subTask.getId(), subTask.getTitle());
                    autoTimeLogs.addAll(subTask.getAutoTimeLogs());
                    manualTimeLogs.addAll(subTask.getManualTimeLogs());

                }
            }

            for (AutoTimeLog autoTimeLog : autoTimeLogs) {
                TimeLogUiItem timeLogUiItem = new TimeLogUiItem();

                // Titles and colors are set only when subtasks exist; a log without a subtask id
                // gets the task title and no color.
                if (isHaveSubTasks) {
                    if(autoTimeLog.getSubTaskId().isEmpty()){
                        timeLogUiItem.title = task.getTitle();
                    } else {
                        timeLogUiItem.title = titlesMap.get(autoTimeLog.getSubTaskId());
                        timeLogUiItem.color = colorsMap.get(autoTimeLog.getSubTaskId());
                    }
                }

                if (isHaveActiveLog){
                    // Compared by reference, so only the exact object held as the active log is
                    // flagged.
                    if (MultiTaskTimeTrackerApplication.activeAutoTimeLog == autoTimeLog) {
                        timeLogUiItem.isActive = true;
                    }
                }

                // A log with a zero start gets no timestamp, start text or total.
                if (autoTimeLog.getTimeStart() != 0L){
                    timeLogUiItem.timestamp = autoTimeLog.getTimeStart();
                    timeLogUiItem.timeStart = DateFormat.getDateTimeInstance().format(new Date(autoTimeLog.getTimeStart() * 1000L));
                    if (autoTimeLog.getTimeStop() != 0L){
                        timeLogUiItem.timeStop = DateFormat.getDateTimeInstance().format(new Date(autoTimeLog.getTimeStop() * 1000L));
                        timeLogUiItem.timeTotal = Utils.timeToString(autoTimeLog.getTimeStop() - autoTimeLog.getTimeStart());
                    } else {
                        timeLogUiItem.timeTotal = Utils.timeToString((System.currentTimeMillis() / 1000L) - autoTimeLog.getTimeStart());
                    }
                }

                timeList.add(timeLogUiItem);
            }

            for(ManualTimeLog manualTimeLog : manualTimeLogs){
                TimeLogUiItem timeLogUiItem = new TimeLogUiItem();

                if (isHaveSubTasks) {
                    if(manualTimeLog.getSubTaskId().isEmpty()){
                        timeLogUiItem.title = task.getTitle();
                    } else {
                        timeLogUiItem.title = titlesMap.get(manualTimeLog.getSubTaskId());
                        timeLogUiItem.color = colorsMap.get(manualTimeLog.getSubTaskId());
                    }
                }

                if (manualTimeLog.getAddTime() != 0L){
                    timeLogUiItem.timestamp = manualTimeLog.getAddTime();
                    timeLogUiItem.timeStart = DateFormat.getDateTimeInstance().format(new Date(manualTimeLog.getAddTime() * 1000L));
                }

                if (manualTimeLog.getTime() != 0L){
                    timeLogUiItem.timeTotal = Utils.timeToString(manualTimeLog.getTime());
                }

                timeList.add(timeLogUiItem);
            }

            // Sorted only once, after both kinds of entries are added, giving a single list
            // ordered by timestamp.
            Collections.sort(timeList, comparator);

            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Compares the long timestamps directly instead of subtracting them, so large differences
     * cannot overflow the int result. Collections.sort is stable, so entries with equal timestamps
     * keep their insertion order, with auto logs before manual ones.
     */
    private Comparator<TimeLogUiItem> comparator = new Comparator<TimeLogUiItem>() {
        @Override
        public int compare(TimeLogUiItem lhs, TimeLogUiItem rhs) {
            return (lhs.timestamp < rhs.timestamp ? -1 : (lhs.timestamp == rhs.timestamp ? 0 : 1));
        }
    } ;

    /**
     * Inner receiver so it can reach the adapter and runOnUiThread of the activity that registered
     * it.
     */
    private class TimerBroadcastReceiver extends BroadcastReceiver {

        /**
         * A single Runnable is created and reused for every tick.
         */
        Runnable updateViewRunnable = new Runnable() {
            @Override
            public void run() {
                adapter.updateTimeViews();
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter registers only this action, and
            // the adapter is checked before posting an update.
            if (intent.getAction().equals(TaskTimerService.ACTION_TIMER_TICK)){
                if (adapter != null) {
                    runOnUiThread(updateViewRunnable);
                }
            }
        }
    }

}
