/*
 * Screen for creating a new task on top of the form that BaseTaskActivity provides. onCreate gives
 * the task a fresh id, and the form fields are copied into it only when Save passes the title
 * check. Saving writes the task to the database, adds it to the application-wide task list and
 * map, and then attaches, registers and batch-saves any subtasks. The Up button closes the screen
 * with a cancelled result and saves nothing.
 */
package com.privinix.multitask.timetracker.ui.activity;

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

public class NewTaskActivity extends BaseTaskActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the id is set here; the rest of the task's fields are filled in saveAndExit.
		task = new Task();
		task.setId(Utils.newId());

		setupActionBar();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
			actionBar.setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.new_task);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_task, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home cancels. Save closes the screen only when the title is valid and otherwise leaves
		// it open. Any other item goes to the superclass.
		boolean result = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			exitWithoutSave();
		} else if (id == R.id.action_save) {
			if (isCanSave()) {
				saveAndExit();
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private boolean isCanSave() {
		boolean result = false;
		// Whitespace-only titles are rejected, and the snackbar is anchored to the title field.
		if (title.getText().toString().trim().isEmpty()) {
			Snackbar.make(title, R.string.title_empty_error, Snackbar.LENGTH_LONG).show();
		} else {
			result = true;
		}
		return result;
	}

	private void saveAndExit() {
		task.setTitle(title.getText().toString().trim());
		task.setDescription(description.getText().toString().trim());
		task.setPosition(Utils.getMaxTaskPosition());
		task.setPinned(isPinned.isChecked());
		// Blank hour or minute fields count as 0. A non-numeric entry makes Integer.valueOf throw
		// NumberFormatException.
		if (isHaveLimit.isChecked()) {
			int hoursTotal = 0;
			if (!hours.getText().toString().trim().isEmpty()) {
				hoursTotal = Integer.valueOf(hours.getText().toString().trim());
			}
			int minutesTotal = 0;
			if (!minutes.getText().toString().trim().isEmpty()) {
				minutesTotal = Integer.valueOf(minutes.getText().toString().trim());
			}
			long limitTotal = Utils.getSecondsFromHoursAndMinutes(hoursTotal, minutesTotal);
			// If both fields are blank or give a total that is not positive, no limit is stored
			// and both limit checkboxes are ignored.
			if (limitTotal > 0) {
				task.setTimeLimit(limitTotal);
				task.setNoOverLimit(isNoOverLimit.isChecked());
				task.setLimitAsCountdown(isLimitAsCountdown.isChecked());
			}
		}
		// The task is saved and then registered in the in-memory list and in the map keyed by id.
		task.saveToDb();
		MultiTaskTimeTrackerApplication.tasks.add(task);
		MultiTaskTimeTrackerApplication.tasksMap.put(task.getId(), task);
		// Subtasks collected by the base form are added to the task, put in subTasksMap by id and
		// saved in one batch; this step is skipped when there are none.
		if (!subTasks.isEmpty()) {
			task.getSubTasks().addAll(subTasks);
			for (SubTask subtask : subTasks) {
				MultiTaskTimeTrackerApplication.subTasksMap.put(subtask.getId(), subtask);
			}
			DbHelper.getInstance().saveSubTasksArrayListToDb(subTasks);
		}
		// No result Intent is passed, so the caller sees only the result code.
		setResult(RESULT_OK, null);
		finish();
	}

	private void exitWithoutSave() {
		setResult(RESULT_CANCELED, null);
		finish();
	}
}
