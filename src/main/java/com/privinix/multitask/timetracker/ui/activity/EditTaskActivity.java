/*
 * Edits an existing task on top of the BaseTaskActivity form. onCreate finds the task through the
 * "taskId" extra in tasksMap, copies its subtasks into the working list and fills the widgets.
 * Nothing is written until Save or Archive passes isCanSave. saveAndExit then copies the form onto
 * the task, replaces its subtasks, updates the database, stops the running time log when an edit
 * affects it, and returns RESULT_OK. Home and Back go through exitWithoutSave, which reverts
 * subtask visibility toggles and returns RESULT_CANCELED.
 */
package com.privinix.multitask.timetracker.ui.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;
import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.util.DbHelper;
import com.privinix.multitask.timetracker.util.Utils;

public class EditTaskActivity extends BaseTaskActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String taskId = getIntent().getStringExtra("taskId");
        // The form is already built by the base class; a missing id or an unknown task just closes
        // the screen.
        if (taskId == null || taskId.isEmpty()) {
            finish();

        } else {
            task = MultiTaskTimeTrackerApplication.tasksMap.get(taskId);
            if (task == null) {
                finish();
            } else {
                // subTasks is a separate list, so adding or removing rows leaves the task's own
                // list alone until saveAndExit; the SubTask objects themselves are shared.
                subTasks.addAll(task.getSubTasks());
                sortSubTasks();
                adapter.notifyDataSetChanged();
                setHeightOfSubTaskListByContent();

                isPinned.setChecked(task.isPinned());
                title.setText(task.getTitle());
                description.setText(task.getDescription());
                if (task.getTimeLimit() > 0) {
                    // Checking the switch fires the base-class listener, which shows the limit
                    // fields when this turns the switch on.
                    isHaveLimit.setChecked(true);
                    isNoOverLimit.setChecked(task.isNoOverLimit());
                    isLimitAsCountdown.setChecked(task.isLimitAsCountdown());
                    fillLimits(task.getTimeLimit());
                }

                setupActionBar();
            }
        }
    }

    /**
     * Converts the limit the same way as the archive screen, from seconds to whole hours and
     * two-digit minutes: 3900 gives "1" and "05", and leftover seconds are dropped.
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
            setTitle(R.string.edit_task);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            exitWithoutSave();

        } else {
            if (id == R.id.action_save) {
                if (isCanSave()) {
                    saveAndExit();
                }

            } else {
                // Archiving the active task stops its automatic time log first, and "taskPosition"
                // is removed from the result intent before saving.
                if (id == R.id.action_archive) {
                    if (isCanSave()) {
                        if (task == MultiTaskTimeTrackerApplication.activeTask) {
                            Utils.stopCurrentAutoTimeLog(this);
                        }
                        task.setStatus(Task.STATUS_ARCHIVED);
                        getIntent().removeExtra("taskPosition");
                        saveAndExit();
                    }
                } else {
                    res = super.onOptionsItemSelected(item);
                }
            }
        }
        return res;
    }

    /**
     * Back behaves like the close button, so unsaved edits are discarded and visibility toggles
     * are reverted.
     */
    @Override
    public void onBackPressed() {
        exitWithoutSave();
    }

    /**
     * Only the title is required; a title that is blank after trimming shows a Snackbar and blocks
     * saving.
     */
    private boolean isCanSave() {
        boolean res = false;
        if (title.getText().toString().trim().isEmpty()) {
            Snackbar.make(title, R.string.title_empty_error, Snackbar.LENGTH_LONG).show();
        } else {
            res = true;
        }
        return res;
    }

    private void saveAndExit() {

        task.setTitle(title.getText().toString().trim());
        task.setDescription(description.getText().toString().trim());
        // "taskPosition" is removed from the result only when the pinned state actually changes.
        if (task.isPinned() != isPinned.isChecked()) {
            task.setPinned(isPinned.isChecked());
            getIntent().removeExtra("taskPosition");
        }

        // Blank hour or minute fields count as 0. If the switch is on but the total is 0, the
        // task's previous limit and its two flags stay as they were; turning the switch off clears
        // all three.
        if (isHaveLimit.isChecked()) {
            int limitHours = 0;
            if (!hours.getText().toString().trim().isEmpty()) {
                limitHours = Integer.valueOf(hours.getText().toString().trim());
            }

            int limitMinutes = 0;
            if (!minutes.getText().toString().trim().isEmpty()) {
                limitMinutes = Integer.valueOf(minutes.getText().toString().trim());
            }

            long limitTotal = Utils.getSecondsFromHoursAndMinutes(limitHours, limitMinutes);
            if (limitTotal > 0) {
                task.setTimeLimit(limitTotal);
                task.setNoOverLimit(isNoOverLimit.isChecked());
                task.setLimitAsCountdown(isLimitAsCountdown.isChecked());
            }
        } else {
            task.setTimeLimit(0);
            task.setNoOverLimit(false);
            task.setLimitAsCountdown(false);
        }

        // The task itself is saved before its subtasks are handled.
        task.saveToDb();

        //subTasks
        if (!subTasks.isEmpty()) {
            // When a task with no subtasks gains some while it is the active task, its running
            // time log is stopped.
            if (task.getSubTasks().isEmpty() && MultiTaskTimeTrackerApplication.activeTask != null && MultiTaskTimeTrackerApplication.activeTask == task) {
                Utils.stopCurrentAutoTimeLog(this);
            }

            // The task's list object is kept and only its contents are replaced, so every holder
            // of that list sees the edited subtasks.
            task.getSubTasks().clear();
            task.getSubTasks().addAll(subTasks);

            for (SubTask subTask : subTasks) {
                MultiTaskTimeTrackerApplication.subTasksMap.put(subTask.getId(), subTask);
                // Hiding the subtask that is currently being timed stops the time log.
                if (MultiTaskTimeTrackerApplication.activeSubTask != null && MultiTaskTimeTrackerApplication.activeSubTask == subTask && subTask.isHidden()) {
                    Utils.stopCurrentAutoTimeLog(this);
                }
            }

            DbHelper.getInstance().saveSubTasksArrayListToDb(subTasks);
            if (!subTasksToRemove.isEmpty()) {
                // Deleting the active subtask stops the log before the rows are removed from the
                // database.
                if (MultiTaskTimeTrackerApplication.activeSubTask != null && subTasksToRemove.contains(MultiTaskTimeTrackerApplication.activeSubTask)) {
                    Utils.stopCurrentAutoTimeLog(this);
                }
                DbHelper.getInstance().removeSubTasksArrayListFromDb(subTasksToRemove);
            }
        } else {
            // Removing every subtask deletes them all from the database and empties the task's
            // list. If this task is active and a subtask is being timed, the log is stopped first.
            if (!task.getSubTasks().isEmpty()) {
                if (MultiTaskTimeTrackerApplication.activeSubTask != null && task == MultiTaskTimeTrackerApplication.activeTask) {
                    Utils.stopCurrentAutoTimeLog(this);
                }
                DbHelper.getInstance().removeSubTasksArrayListFromDb(task.getSubTasks());
                task.getSubTasks().clear();
            }
        }

        task.fillTimes();

        setResult(Activity.RESULT_OK, getIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();

        } else {
            finish();
        }
    }

    private void exitWithoutSave() {
        // Undo visibility toggles made in the list, since nothing is saved
        if (adapter != null && !adapter.mVisibilityChangedSubTasks.isEmpty()) {
            // Each listed subtask's hidden flag is inverted once per entry, so a subtask listed
            // twice ends with no net change.
            for (SubTask subTask : adapter.mVisibilityChangedSubTasks) {
                subTask.setHidden(!subTask.isHidden());
            }
        }
        setResult(Activity.RESULT_CANCELED, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();

        } else {
            finish();
        }
    }
}
