/*
 * Shows an archived task read-only and lets the user delete it or restore it. onCreate looks the
 * task up by the "taskId" intent extra in the application's tasksMap. It fills the title,
 * description, pin and limit widgets and a static list of subtask rows, then sets up a close-style
 * action bar. Menu actions end the screen through removeAndExit, unarchiveAndExit or
 * exitWithoutSave, each finishing with a transition on Lollipop and later. The first two return
 * the launching intent with "taskPosition" stripped and RESULT_OK; the last returns
 * RESULT_CANCELED with no data.
 */
package com.privinix.multitask.timetracker.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;
import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.SubTaskSort;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.util.DbHelper;
import com.privinix.multitask.timetracker.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class ArchivedTaskActivity extends AppCompatActivity {
    private Task task;

    private TextView title;
    private TextView description;
    private TextView hours;
    private TextView minutes;
    private Switch isPinned;
    private Switch isHaveLimit;
    private Switch isNoOverLimit;
    private Switch isLimitAsCountdown;
    private View limitLayout;
    private LinearLayout subTasksLayout;
    private LayoutInflater inflater;
    private ArrayList<SubTask> subTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_archived);

        // A missing or empty id, or an id with no entry in tasksMap, closes the screen at once;
        // setContentView has already run, but no widget is filled.
        String taskId = getIntent().getStringExtra("taskId");
        if (taskId == null || taskId.isEmpty()) {
            finish();

        } else {
            task = MultiTaskTimeTrackerApplication.tasksMap.get(taskId);
            if (task == null) {
                finish();
            } else {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Subtasks are copied into a new list so the sort in fillSubTasksLayout reorders
                // only this copy, not the task's own list.
                subTasks = new ArrayList<>();
                subTasks.addAll(task.getSubTasks());

                title = (TextView) findViewById(R.id.editTitle);
                description = (TextView) findViewById(R.id.editDesctiption);

                hours = (TextView) findViewById(R.id.editLimitHours);
                minutes = (TextView) findViewById(R.id.editLimitMinutes);
                limitLayout = findViewById(R.id.layoutLimit);

                isPinned = (Switch) findViewById(R.id.switchPinned);
                isHaveLimit = (Switch) findViewById(R.id.switchLimit);
                isNoOverLimit = (Switch) findViewById(R.id.switchOverLimit);
                isLimitAsCountdown = (Switch) findViewById(R.id.switchLimitAsCountdown);

                subTasksLayout = (LinearLayout) findViewById(R.id.layoutSubTasks);

                title.setText(task.getTitle());
                description.setText(task.getDescription());

                isPinned.setChecked(task.isPinned());
                // The limit switches and fields are set only for a positive limit; with no limit
                // they keep the state given by the layout.
                if (task.getTimeLimit() > 0) {
                    isHaveLimit.setChecked(true);
                    limitLayout.setVisibility(View.VISIBLE);

                    isNoOverLimit.setChecked(task.isNoOverLimit());
                    isLimitAsCountdown.setChecked(task.isLimitAsCountdown());

                    fillLimits(task.getTimeLimit());
                }

                fillSubTasksLayout();

                setupActionBar();
            }
        }
    }

    /**
     * Builds one row from the editable subtask item layout, inflated without a parent, and hides
     * its remove button so the row is display-only.
     */
    private View makeSubTaskView(SubTask subTask) {
        View itemView = inflater.inflate(R.layout.subtask_add_item, null);
        TextView subTaskTitle = (TextView) itemView.findViewById(R.id.textSubTask);
        View subTaskRemove = itemView.findViewById(R.id.buttonRemoveSubTask);
        subTaskTitle.setText(subTask.getTitle());
        subTaskRemove.setVisibility(View.GONE);
        return itemView;
    }

    private void fillSubTasksLayout() {
        // Existing rows are cleared first, so a second call rebuilds the list instead of appending
        // duplicates; rows follow SubTaskSort order.
        subTasksLayout.removeAllViews();
        Collections.sort(subTasks, new SubTaskSort());
        for (SubTask subTask : subTasks) {
            subTasksLayout.addView(makeSubTaskView(subTask));
        }
    }

    /**
     * The confirmation cannot be dismissed by tapping outside it, and its message includes the
     * task's total tracked time formatted by Utils.timeToString; only Yes deletes, and No just
     * closes the dialog.
     */
    private void removeTaskDialog() {
        new AlertDialog.Builder(ArchivedTaskActivity.this)
                .setMessage(String.format(getString(R.string.request_to_remove_task), Utils.timeToString(task.getTotalTime()))).setCancelable(false)
                .setTitle(R.string.confirm_please)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeAndExit();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();
    }

    /**
     * Treats limit as seconds: it first takes whole minutes, then splits them into hours and
     * remaining minutes, padding minutes to two digits. For 5400: 90 minutes, hours "1", minutes
     * "30". For 3900: 65 minutes, "1" and "05". For 3600: "1" and "00". Seconds short of a full
     * minute are dropped.
     */
    private void fillLimits(long limit) {
        int totalMinutes = (int) (limit / 60);

        int limitHours = totalMinutes / 60;
        int limitMinutes = totalMinutes % 60;

        hours.setText(Integer.toString(limitHours));

        if (limitMinutes == 0) {
            minutes.setText("00");
        } else {
            if (limitMinutes < 10) {
                minutes.setText("0" + Integer.toString(limitMinutes));
            } else {
                minutes.setText(Integer.toString(limitMinutes));
            }
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.archive);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.archive_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other item falls through to the superclass.
        boolean res = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            exitWithoutSave();

        } else {
            if (id == R.id.action_remove) {
                // A task with no tracked time is deleted at once; one with tracked time goes
                // through the confirmation dialog first.
                if (task.getTotalTime() > 0) {
                    removeTaskDialog();
                } else {
                    removeAndExit();
                }

            } else {
                if (id == R.id.action_unarchive) {
                    unarchiveAndExit();

                } else {
                    res = super.onOptionsItemSelected(item);
                }
            }
        }
        return res;
    }

    /**
     * Drops the task from the in-memory tasks list and from the database. It then returns the
     * launching intent, which still carries "taskId" but no longer "taskPosition", with RESULT_OK.
     */
    private void removeAndExit() {
        MultiTaskTimeTrackerApplication.tasks.remove(task);
        DbHelper.getInstance().removeTaskFromDb(task);

        getIntent().removeExtra("taskPosition");

        setResult(Activity.RESULT_OK, getIntent());

        // From Lollipop on, finishAfterTransition lets a shared-element return transition run;
        // older versions just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();

        } else {
            finish();
        }
    }

    /**
     * Restores the task by letting Utils.setStatusByTime set its status, persists it, and reports
     * RESULT_OK with "taskPosition" removed from the returned intent.
     */
    private void unarchiveAndExit() {
        Utils.setStatusByTime(task);
        task.saveToDb();

        getIntent().removeExtra("taskPosition");

        setResult(Activity.RESULT_OK, getIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();

        } else {
            finish();
        }
    }

    /**
     * Leaves the task untouched and reports RESULT_CANCELED with no result data.
     */
    private void exitWithoutSave() {
        setResult(Activity.RESULT_CANCELED, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();

        } else {
            finish();
        }
    }
}
