/*
 * Holds app-wide in-memory state in public static fields: the task list, lookup maps of tasks and
 * subtasks, the active task, subtask and auto time log, and log totals. onCreate reads the
 * installed version name, then initialises the database helper and, after it, the user settings
 * from the default shared preferences.
 */
package com.privinix.multitask.timetracker;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.config.UserSettings;
import com.privinix.multitask.timetracker.util.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiTaskTimeTrackerApplication extends Application {

    public static ArrayList<Task> tasks = new ArrayList<>();
    public static HashMap<String, Task> tasksMap = new HashMap<>();
    public static HashMap<String, SubTask> subTasksMap = new HashMap<>();
    public static Task activeTask = null;
    public static SubTask activeSubTask = null;
    public static AutoTimeLog activeAutoTimeLog = null;

    /**
     * Starts at the largest long, so taking the minimum with any real timestamp yields that
     * timestamp.
     */
    public static long logsStartDate = Long.MAX_VALUE;
    public static long totalLoggedTime = 0;

    public static String versionName = "1.0.0";

    @Override
    public void onCreate() {
        super.onCreate();

        PackageInfo pInfo = null;
        // If the lookup fails, the trace is printed, pInfo stays null and versionName keeps its
        // "1.0.0" default.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            versionName = pInfo.versionName;
        }

        DbHelper.getInstance().init(this);
        UserSettings.getInstance().init(PreferenceManager.getDefaultSharedPreferences(this));
    }
}
