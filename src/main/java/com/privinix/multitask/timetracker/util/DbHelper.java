/*
 * Holds the app-wide SyncFinalDb handle and wraps its saves, deletes and loads for tasks, subtasks
 * and both kinds of time log. init must run before any other method, because the handle stays null
 * until then. Every save and remove starts a new thread and returns at once, so callers cannot
 * tell when it finishes, and two calls may run in either order. Loads and clearDb run on the
 * caller's thread. Task and subtask removal deletes child log rows before the parent row.
 */
package com.privinix.multitask.timetracker.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.ManualTimeLog;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.SyncFinalDb;

public class DbHelper {

	/**
	 * Created eagerly when the class loads; it has no database until init is called.
	 */
	private static DbHelper ourInstance = new DbHelper();

	private SyncFinalDb mFinalDb;

	public static DbHelper getInstance() {
		return ourInstance;
	}

	private DbHelper() {
	}

	public void init(Context context) {
		// Version 1 is the schema version handed to the library; raising it leads to onUpgrade
		// below.
		mFinalDb = SyncFinalDb.create(context, "tasktracker.db",
				false, 1, new DbHelper.DbUpdateListener());
	}

	public SyncFinalDb getDb() {
		return mFinalDb;
	}

	// On upgrade drops all existing tables
	private class DbUpdateListener implements SyncFinalDb.DbUpdateListener {
		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			// Lists every table in sqlite_master and drops each one, including tables not tied to
			// any bean class.
			Cursor c = sqLiteDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type ='table'", null);
			if (c != null) {
				while (c.moveToNext()) {
					sqLiteDatabase.execSQL("DROP TABLE " + c.getString(0));
				}
				c.close();
			}
		}
	}

	/**
	 * The object's runtime class selects the table, and id is passed separately to find the row to
	 * update.
	 */
	public void insertOrUpdateObjectToDb(final Object objectValue, final Object id) {
		if (objectValue != null) {
			Thread saveThread = new Thread() {
				@Override
				public void run() {
					super.run();
					mFinalDb.updateOrInsert(id, objectValue.getClass(), objectValue);
				}
			};
			saveThread.start();
		}
	}

	public void saveSubTasksArrayListToDb(final ArrayList<SubTask> subTasks) {
		// An empty list starts no thread; a null list throws here on the caller's thread.
		if (!subTasks.isEmpty()) {
			Thread saveThread = new Thread() {
				@Override
				public void run() {
					super.run();
					// The list is read when the thread runs, not when the method is called, so
					// changes made in between are what get saved.
					int size = subTasks.size();
					for (int i = 0; i < size; i++) {
						SubTask task = subTasks.get(i);
						mFinalDb.updateOrInsert(task.getId(), SubTask.class, task);
					}
				}
			};
			saveThread.start();
		}
	}

	public void saveTasksArrayListToDb(final ArrayList<Task> tasks) {
		if (!tasks.isEmpty()) {
			Thread saveThread = new Thread() {
				@Override
				public void run() {
					super.run();
					int size = tasks.size();
					for (int i = 0; i < size; i++) {
						Task task = tasks.get(i);
						mFinalDb.updateOrInsert(task.getId(), Task.class, task);
					}
				}
			};
			saveThread.start();
		}
	}

	public void saveAutoTimeLogsArrayListToDb(final ArrayList<AutoTimeLog> objs) {
		if (!objs.isEmpty()) {
			Thread saveThread = new Thread() {
				@Override
				public void run() {
					super.run();
					int size = objs.size();
					for (int i = 0; i < size; i++) {
						AutoTimeLog obj = objs.get(i);
						mFinalDb.updateOrInsert(obj.getId(), AutoTimeLog.class, obj);
					}
				}
			};
			saveThread.start();
		}
	}

	public void saveManualTimeLogsArrayListToDb(final ArrayList<ManualTimeLog> objs) {
		if (!objs.isEmpty()) {
			Thread saveThread = new Thread() {
				@Override
				public void run() {
					super.run();
					int size = objs.size();
					for (int i = 0; i < size; i++) {
						ManualTimeLog obj = objs.get(i);
						mFinalDb.updateOrInsert(obj.getId(), ManualTimeLog.class, obj);
					}
				}
			};
			saveThread.start();
		}
	}

	public void removeSubTasksArrayListFromDb(final ArrayList<SubTask> objsArray) {
		if (!objsArray.isEmpty()) {
			Thread deleteThread = new Thread() {
				@Override
				public void run() {
					super.run();
					// The copy is made inside the thread, at run time, and the loop then walks the
					// copy rather than the caller's list.
					ArrayList<SubTask> subTasks = new ArrayList<>();
					subTasks.addAll(objsArray);

					for (SubTask subTask : subTasks) {

						// Each subtask's manual and auto logs are deleted before its own row, so
						// no log row outlives its subtask.
						if (!subTask.getManualTimeLogs().isEmpty()) {
							ArrayList<ManualTimeLog> manualTimeLogs = new ArrayList<>();
							manualTimeLogs.addAll(subTask.getManualTimeLogs());

							for (ManualTimeLog manualTimeLog : manualTimeLogs) {
								mFinalDb.deleteById(ManualTimeLog.class, manualTimeLog.getId());
							}
						}

						if (!subTask.getAutoTimeLogs().isEmpty()) {
							ArrayList<AutoTimeLog> autoTimeLogs = new ArrayList<>();
							autoTimeLogs.addAll(subTask.getAutoTimeLogs());

							for (AutoTimeLog autoTimeLog : autoTimeLogs) {
								mFinalDb.deleteById(AutoTimeLog.class, autoTimeLog.getId());
							}
						}

						mFinalDb.deleteById(SubTask.class, subTask.getId());
					}
				}
			};
			deleteThread.start();
		}
	}

	/**
	 * Has no null or empty check; a null task throws inside the new thread, not at the caller.
	 */
	public void removeTaskFromDb(final Task task) {
		Thread deleteThread = new Thread() {
			@Override
			public void run() {
				super.run();
				if (!task.getSubTasks().isEmpty()) {
					ArrayList<SubTask> subTasks = new ArrayList<>();
					subTasks.addAll(task.getSubTasks());

					for (SubTask subTask : subTasks) {

						if (!subTask.getManualTimeLogs().isEmpty()) {
							ArrayList<ManualTimeLog> manualTimeLogs = new ArrayList<>();
							manualTimeLogs.addAll(subTask.getManualTimeLogs());

							for (ManualTimeLog manualTimeLog : manualTimeLogs) {
								mFinalDb.deleteById(ManualTimeLog.class, manualTimeLog.getId());
							}
						}

						if (!subTask.getAutoTimeLogs().isEmpty()) {
							ArrayList<AutoTimeLog> autoTimeLogs = new ArrayList<>();
							autoTimeLogs.addAll(subTask.getAutoTimeLogs());

							for (AutoTimeLog autoTimeLog : autoTimeLogs) {
								mFinalDb.deleteById(AutoTimeLog.class, autoTimeLog.getId());
							}
						}

						mFinalDb.deleteById(SubTask.class, subTask.getId());
					}
				}

				// The task's own logs are copied before looping, the same way as the subtask logs
				// above.
				for (AutoTimeLog autoTimeLog : new ArrayList<>(task.getAutoTimeLogs())) {
					mFinalDb.deleteById(AutoTimeLog.class, autoTimeLog.getId());
				}
				for (ManualTimeLog manualTimeLog : new ArrayList<>(task.getManualTimeLogs())) {
					mFinalDb.deleteById(ManualTimeLog.class, manualTimeLog.getId());
				}

				// The task row goes last, after all subtasks and logs that belong to it.
				mFinalDb.deleteById(Task.class, task.getId());
			}
		};
		deleteThread.start();
	}

	public void removeObjectFromDb(final Object objectValue, final Object id) {
		if (objectValue != null) {
			Thread deleteThread = new Thread() {
				@Override
				public void run() {
					super.run();
					// Deletes by the object's runtime class and the given id; a null object starts
					// no thread at all.
					mFinalDb.deleteById(objectValue.getClass(), id);
				}
			};
			deleteThread.start();
		}
	}

	/**
	 * Always returns a new, non-null list; it is empty when findAll returns null.
	 */
	public ArrayList<Task> loadTasksFromDb() {
		ArrayList<Task> tasks = new ArrayList<>();
		List<Task> dbTasks = mFinalDb.findAll(Task.class);
		if (dbTasks != null) {
			tasks.addAll(dbTasks);
		}
		return tasks;
	}

	public ArrayList<SubTask> loadSubTasksFromDb() {
		ArrayList<SubTask> subTasks = new ArrayList<>();
		List<SubTask> dbSubTasks = mFinalDb.findAll(SubTask.class);
		if (dbSubTasks != null) {
			subTasks.addAll(dbSubTasks);
		}
		return subTasks;
	}

	public ArrayList<AutoTimeLog> loadAutoTimeLogsFromDb() {
		ArrayList<AutoTimeLog> objects = new ArrayList<>();
		List<AutoTimeLog> dbObjects = mFinalDb.findAll(AutoTimeLog.class);
		if (dbObjects != null) {
			objects.addAll(dbObjects);
		}
		return objects;
	}

	public ArrayList<ManualTimeLog> loadManualTimeLogsFromDb() {
		ArrayList<ManualTimeLog> objects = new ArrayList<>();
		List<ManualTimeLog> dbObjects = mFinalDb.findAll(ManualTimeLog.class);
		if (dbObjects != null) {
			objects.addAll(dbObjects);
		}
		return objects;
	}

	/**
	 * Runs on the caller's thread with one delete per table, unlike the other removals, which run
	 * in background threads.
	 */
	public void clearDb() {
		mFinalDb.deleteByWhere(Task.class, "");
		mFinalDb.deleteByWhere(SubTask.class, "");
		mFinalDb.deleteByWhere(AutoTimeLog.class, "");
		mFinalDb.deleteByWhere(ManualTimeLog.class, "");
	}
}
