/*
 * Lets a user pick ranges on five range seek bars and then fills the database with random tasks,
 * subtasks, automatic time logs and manual time logs. The button handler copies the selected
 * ranges into static fields, shows a progress bar and starts a background loader. The loader
 * builds every bean in memory first, then writes the four lists to the database through the shared
 * DbHelper instance. When it finishes, the loader callback hides the progress bar again.
 */
package com.privinix.multitask.timetracker.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.privinix.multitask.timetracker.R;
import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.ManualTimeLog;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.util.DbHelper;
import com.privinix.multitask.timetracker.util.Utils;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.SyncFinalDb;

public class FillTestDataActivity extends AppCompatActivity {
	private static final String TAG = "FillTestDataActivity";
	private static final int LOADER_ID = 1;
	/**
	 * Passed to initLoader as the args bundle, but onCreateLoader never reads it.
	 */
	private static final Bundle LOADER_BUNDLE = new Bundle();

	/**
	 * Pool of sample titles: one is picked by a random index, and the task's loop index is
	 * appended so repeated picks still differ.
	 */
	private static final String[] taskTitles = new String[]{
			"Task title short",
			"Task title medium title",
			"Task title long title for test",
			"Task title very long title for test of very long titles"
	};
	private static final String[] taskDescription = new String[]{
			"",
			"Description",
			"Short description",
			"Task with long description for two or more lines. May be three lines or more. Very more or no."
	};
	private static final String[] subTaskTitles = new String[]{
			"Subtask",
			"Subtask title",
			"Subtask title with five words"
	};

	/**
	 * Min and max settings shared between threads: the click handler writes them on the UI thread
	 * before the loader starts, and the static TaskLoader reads them in the background. Each pair
	 * is passed as the bounds of a Utils.randomInt call.
	 */
	private static int minTaskCount = 0;
	private static int maxTaskCount = 0;
	private static int minSubTaskCount = 0;
	private static int maxSubTaskCount = 0;
	private static int minAutoLogCount = 0;
	private static int maxAutoLogCount = 0;
	private static int minManualLogCount = 0;
	private static int maxManualLogCount = 0;
	private static int minPeriod = 0;
	private static int maxPeriod = 0;

	private ProgressBar progressBar;
	private RangeSeekBar taskCount;
	private RangeSeekBar subtaskCount;
	private RangeSeekBar autoLogsCount;
	private RangeSeekBar manualLogsCount;
	private RangeSeekBar period;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_data);

		progressBar = (ProgressBar) findViewById(R.id.progressBar2);
		taskCount = (RangeSeekBar) findViewById(R.id.taskCount);
		subtaskCount = (RangeSeekBar) findViewById(R.id.subtaskCount);
		autoLogsCount = (RangeSeekBar) findViewById(R.id.autoLogsCount);
		manualLogsCount = (RangeSeekBar) findViewById(R.id.manualLogsCount);
		period = (RangeSeekBar) findViewById(R.id.period);

		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Snapshot every range before starting work, since the background code sees only
				// these static copies and not the seek bars.
				minTaskCount = (int) taskCount.getSelectedMinValue();
				maxTaskCount = (int) taskCount.getSelectedMaxValue();
				minSubTaskCount = (int) subtaskCount.getSelectedMinValue();
				maxSubTaskCount = (int) subtaskCount.getSelectedMaxValue();
				minAutoLogCount = (int) autoLogsCount.getSelectedMinValue();
				maxAutoLogCount = (int) autoLogsCount.getSelectedMaxValue();
				minManualLogCount = (int) manualLogsCount.getSelectedMinValue();
				maxManualLogCount = (int) manualLogsCount.getSelectedMaxValue();
				minPeriod = (int) period.getSelectedMinValue();
				maxPeriod = (int) period.getSelectedMaxValue();

				// Shown here and hidden again in onLoadFinished.
				progressBar.setVisibility(View.VISIBLE);
				// initLoader creates the loader only on the first click and reuses the existing
				// one on later clicks. forceLoad starts a new loadInBackground run in both cases,
				// because an AsyncTaskLoader does not start loading on its own.
				getSupportLoaderManager()
						.initLoader(LOADER_ID, LOADER_BUNDLE, new LoaderManager.LoaderCallbacks<Void>() {
							@Override
							public Loader<Void> onCreateLoader(int id, Bundle args) {
								return new TaskLoader(FillTestDataActivity.this);
							}

							@Override
							public void onLoadFinished(Loader<Void> loader, Void data) {
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoaderReset(Loader<Void> loader) {
							}
						})
						.forceLoad();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Produces no result value; all of its work is the database writes, so the loader type is
	 * Void.
	 */
	private static class TaskLoader extends AsyncTaskLoader<Void> {
		public TaskLoader(Context context) {
			super(context);
		}

		@Override
		public Void loadInBackground() {
			Log.e(TAG, "Start generation "+new Date().toString());
			ArrayList<Task> tasks = new ArrayList<>();
			ArrayList<SubTask> subTasks = new ArrayList<>();
			ArrayList<AutoTimeLog> autoTimeLogs = new ArrayList<>();
			ArrayList<ManualTimeLog> manualTimeLogs = new ArrayList<>();
			int taskCount = Utils.randomInt(minTaskCount, maxTaskCount);
			Log.e(TAG, "... Tasks "+taskCount+" "+new Date().toString());
			// Current time in whole seconds, the unit used for every generated timestamp below.
			long today = System.currentTimeMillis() / 1000;
			for (int i = 0; i < taskCount; i++) {
				Task task = new Task();
				task.setId(Utils.newId());
				// The position is the loop index, so generated tasks are ordered 0 to n-1.
				task.setPosition(i);
				task.setTitle(taskTitles[Utils.randomInt(0, taskTitles.length)]+" "+i);
				task.setDescription(taskDescription[Utils.randomInt(0, taskDescription.length)]);
				int subTaskCount = 0;
				// A coin flip decides whether subtasks are made at all. Even when it is true, the
				// count can be zero if the chosen minimum is zero.
				boolean isHaveSubtasks = Utils.randomBoolean();
				if (isHaveSubtasks) {
					subTaskCount = Utils.randomInt(minSubTaskCount, maxSubTaskCount);
					for (int j = 0; j < subTaskCount; j++) {
						SubTask subTask = new SubTask();
						subTask.setId(Utils.newId());
						subTask.setTaskId(task.getId());
						subTask.setPosition(j);
						subTask.setTitle(subTaskTitles[Utils.randomInt(0, subTaskTitles.length)]+" "+j);
						// Kept in the task's own list, which the auto log step picks from, and in
						// the flat list that is saved later.
						task.getSubTasks().add(subTask);
						subTasks.add(subTask);
					}
				}
				int autoLogsCount = Utils.randomInt(minAutoLogCount, maxAutoLogCount);
				for (int j = 0; j < autoLogsCount; j++) {
					AutoTimeLog autoTimeLog = new AutoTimeLog();
					autoTimeLog.setId(Utils.newId());
					autoTimeLog.setTaskId(task.getId());
					// Needed because isHaveSubtasks can be true while the count came out zero, and
					// picking from an empty list would fail.
					if (isHaveSubtasks && !task.getSubTasks().isEmpty()) {
						autoTimeLog.setSubTaskId(task.getSubTasks().get(Utils.randomInt(0, task.getSubTasks().size())).getId());
					}
					// Day offset times 86400 plus a random second within a day. For example, with
					// today = 1,000,000 and a day offset of -2, the start is 1,000,000 - 172,800 +
					// r = 827,200 + r.
					autoTimeLog.setTimeStart(
							today
							+ ( Utils.randomInt(minPeriod, maxPeriod) * 86400 )
							+ Utils.randomInt(0, 86400)
					);
					// The stop time always comes after the start, by Utils.randomInt(3, 3600)
					// seconds, which is about an hour at most.
					autoTimeLog.setTimeStop(autoTimeLog.getTimeStart()+Utils.randomInt(3, 3600));
					autoTimeLogs.add(autoTimeLog);
				}
				int manualLogsCount = Utils.randomInt(minManualLogCount, maxManualLogCount);
				for (int j = 0; j < manualLogsCount; j++) {
					ManualTimeLog manualTimeLog = new ManualTimeLog();
					manualTimeLog.setId(Utils.newId());
					manualTimeLog.setTaskId(task.getId());
					manualTimeLog.setAddTime(
							today
							+ ( Utils.randomInt(minPeriod, maxPeriod) * 86400 )
							+ Utils.randomInt(0, 86400)
					);
					// Signed minutes converted to seconds, so a pick of -5 stores -300 and a
					// manual log can also take time away.
					manualTimeLog.setTime(Utils.randomInt(-36, 36) * 60);
					manualTimeLogs.add(manualTimeLog);
				}
				tasks.add(task);
				Log.e(TAG, "... ... Task "+i+" from "+taskCount+" st:"+subTaskCount+" atl:"+autoLogsCount+" mtl:"+manualLogsCount);
			}

			Log.e(TAG, "Start saving to DB "+new Date().toString());
			// Saving phase: tasks first, then subtasks, auto logs and manual logs. Each row is
			// written with updateOrInsert, keyed by the bean's id, so the rows that refer to a
			// task id are written after that task.
			SyncFinalDb mFinalDb = DbHelper.getInstance().getDb();
			Log.e(TAG, "... Tasks "+tasks.size()+" "+new Date().toString());
			if (!tasks.isEmpty()) {
				for (int i = 0, size = tasks.size(); i < size; i++) {
					Task task = tasks.get(i);
					mFinalDb.updateOrInsert(task.getId(), Task.class, task);
				}
			}
			Log.e(TAG, "... SubTasks "+subTasks.size()+" "+new Date().toString());
			if (!subTasks.isEmpty()) {
				for (int i = 0, size = subTasks.size(); i < size; i++) {
					SubTask subTask = subTasks.get(i);
					mFinalDb.updateOrInsert(subTask.getId(), SubTask.class, subTask);
				}
			}
			Log.e(TAG, "... AutoTimeLogs "+autoTimeLogs.size()+" "+new Date().toString());
			if (!autoTimeLogs.isEmpty()) {
				for (int i = 0, size = autoTimeLogs.size(); i < size; i++) {
					AutoTimeLog autoTimeLog = autoTimeLogs.get(i);
					mFinalDb.updateOrInsert(autoTimeLog.getId(), AutoTimeLog.class, autoTimeLog);
				}
			}
			Log.e(TAG, "... ManualTimeLogs "+manualTimeLogs.size()+" "+new Date().toString());
			if (!manualTimeLogs.isEmpty()) {
				for (int i = 0, size = manualTimeLogs.size(); i < size; i++) {
					ManualTimeLog manualTimeLog = manualTimeLogs.get(i);
					mFinalDb.updateOrInsert(manualTimeLog.getId(), ManualTimeLog.class, manualTimeLog);
				}
			}
			Log.e(TAG, "Finish generation "+new Date().toString());
			// Void result; onLoadFinished only hides the progress bar.
			return null;
		}
	}
}
