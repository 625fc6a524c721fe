/*
 * Seeds the database with five sample tasks in English or Russian, chosen by the device's default
 * locale. fillByLanguage picks one set of parallel string arrays, and fillByArrays builds Task,
 * SubTask and AutoTimeLog objects in memory from it, collecting each kind in its own list. Once
 * every task is built, the four lists are written through the DbHelper singleton in one pass. Ids
 * come from Utils.newId, and times are Unix seconds spread at random over roughly the last fifty
 * days.
 */
package com.privinix.multitask.timetracker.util;

import android.content.Context;
import android.util.Log;

import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.ManualTimeLog;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TestDataTemplates {

	private static final String	TAG = "TestDataTemplates";

	/**
	 * Title, description and subtask arrays are parallel: index t in each describes the task at
	 * position t, so all three must have at least five entries.
	 */
	private static final String[]	titlesEn = { "New design for site",
											 "Expense reports",
											 "Mobile client for site example.com",
											 "Project of service for message processing",
											 "Localization of the app" };

	private static final String[]	descriptionsEn = { "Primary colors white and blue",
											 "",
											 "",
                                             "UML diagrams in PDF by email",
                                             "text and graphics" };

	/**
	 * An empty inner array means that task gets no subtasks; each inner string becomes one subtask
	 * at that index.
	 */
	private static final String[][]	subTasksEn =  { new String[]{},
                                             new String[]{"May", "June"},
                                             new String[]{"Design", "Core", "UI"},
                                             new String[]{},
                                             new String[]{"Spanish", "French", "German"} };

	private static final String[]	titlesRu = { "Новый дизайн для сайта",
			"Подготовка отчета по расходам",
			"Мобильный клиент для сайта example.com",
			"Проект сервиса обработки сообщений",
			"Локализация приложения" };

	private static final String[]	descriptionsRu = { "Основные цвета белый и синий",
			"период с Мая по Июнь",
			"",
			"UML диаграммы. Отправить в PDF на почту заказчика",
			"сообщения и графические ресурсы" };

	private static final String[][]	subTasksRu =  { new String[]{},
			new String[]{"Май", "Июнь"},
			new String[]{"Дизай", "Core", "UI"},
			new String[]{},
			new String[]{"Русский", "Английский", "Испанский"} };

	/**
	 * Only a default language of exactly "ru" selects the Russian set; every other language,
	 * including an empty one, falls through to English.
	 */
	public static void fillByLanguage(Context context) {
        if ("ru".equals(Locale.getDefault().getLanguage())) {
            fillByLanguageRu(context);
        } else {
            fillByLanguageEn(context);
        }
	}

	private static void fillByLanguageEn(Context context) {
        fillByArrays(titlesEn, descriptionsEn, subTasksEn);
	}

	private static void fillByLanguageRu(Context context) {
        fillByArrays(titlesRu, descriptionsRu, subTasksRu);
	}

    /**
     * Nothing is saved until all tasks are built, so an exception from a too-short array aborts
     * before any database write.
     */
    private static void fillByArrays(final String[] titles, final String[] descriptions, final String[][] subTasksTitles) {

        Log.e(TAG, "Start filling Ru " + new Date().toString());

        ArrayList<Task> tasks = new ArrayList<>();
        ArrayList<SubTask> subTasks = new ArrayList<>();
        ArrayList<AutoTimeLog> autoTimeLogs = new ArrayList<>();
        ArrayList<ManualTimeLog> manualTimeLogs = new ArrayList<>();

        // Fixed count, so each array passed in is read at indexes 0 through 4.
        final int tasksCount = 5;
        Log.e(TAG, "... Tasks " + tasksCount + " " + new Date().toString());
        boolean isHaveSubtasks;
        Task task;
        SubTask subTask;
        AutoTimeLog autoTimeLog;
        ManualTimeLog manualTimeLog;
        int subTasksCount;
        int autoTimeLogsCount;
        int manualTimeLogsCount;
        // Seconds rather than milliseconds; every generated time is offset from this single
        // snapshot, so all tasks share one reference moment.
        long tasksCreationTimeStamp = System.currentTimeMillis() / 1000;
        for (int t = 0; t < tasksCount; t++) {
            // create Task
            task = new Task();
            task.setId(Utils.newId());
            task.setPosition(t);
            task.setTitle(titles[t]);
            task.setDescription(descriptions[t]);

            isHaveSubtasks = subTasksTitles[t].length > 0;
            subTasksCount = subTasksTitles[t].length;

            // create subtasks
            if (isHaveSubtasks) {
                for (int s = 0; s < subTasksCount; s++) {
                    subTask = new SubTask();
                    subTask.setId(Utils.newId());
                    subTask.setTaskId(task.getId());
                    subTask.setPosition(s);
                    subTask.setTitle(subTasksTitles[t][s]);
                    // The subtask goes both into its task's own list, used below to pick subtask
                    // ids, and into the flat list that is saved.
                    task.getSubTasks().add(subTask);
                    subTasks.add(subTask);
                }
            }

            autoTimeLogsCount = Utils.randomInt(3, 10);
            // create AutoTimeLogs, starting at a random moment within the last 50 days
            for (int atl = 0; atl < autoTimeLogsCount; atl++) {
                autoTimeLog = new AutoTimeLog();
                autoTimeLog.setId(Utils.newId());
                autoTimeLog.setTaskId(task.getId());
                if (isHaveSubtasks && !task.getSubTasks().isEmpty()) {
                    // Attaches the log to a randomly chosen subtask of this task; tasks without
                    // subtasks get logs with only a task id.
                    autoTimeLog.setSubTaskId(task.getSubTasks().get(Utils.randomInt(0, task.getSubTasks().size())).getId());
                }
                // A whole-day offset plus a within-day offset: for example, a day draw of -3 and a
                // second draw of 3600 gives now minus 259200 plus 3600 seconds.
                autoTimeLog.setTimeStart(Utils.randomInt(-50, 0) * 86400 + tasksCreationTimeStamp + Utils.randomInt(0, 86400));
                // The duration draw is between 120 seconds (2 minutes) and 18000 seconds (5
                // hours).
                autoTimeLog.setTimeStop(autoTimeLog.getTimeStart() + Utils.randomInt(2*60, 5*3600));
                autoTimeLogs.add(autoTimeLog);
            }

            // With the count at zero, the loop below does not run and the manual list stays empty,
            // so the save step receives an empty list.
            manualTimeLogsCount = 0;
            // create ManualTimeLogs
            for (int mtl = 0; mtl < manualTimeLogsCount; mtl++) {
                manualTimeLog = new ManualTimeLog();
                manualTimeLog.setId(Utils.newId());
                manualTimeLog.setTaskId(task.getId());
                manualTimeLog.setAddTime(Utils.randomInt(-50, 0) * 86400 + tasksCreationTimeStamp + Utils.randomInt(0, 86400));
                // The minute draw runs from -360 to 360, so the stored value ranges from -21600 to
                // 21600 seconds.
                manualTimeLog.setTime(Utils.randomInt(-360, 360) * 60);
                manualTimeLogs.add(manualTimeLog);
            }

            tasks.add(task);
            Log.e(TAG, "... ... Task " + t + " from " + tasksCount + " st:" + subTasksCount + " atl:" + autoTimeLogsCount + " mtl:" + manualTimeLogsCount);
        }

        Log.e(TAG, "Start saving to DB " + new Date().toString());
        Log.e(TAG, "... Tasks " + tasks.size()+ " " + new Date().toString());
        // Tasks are saved first, then the subtask and log rows that carry their ids.
        DbHelper.getInstance().saveTasksArrayListToDb(tasks);
        Log.e(TAG, "... SubTasks " + subTasks.size()+ " " + new Date().toString());
        DbHelper.getInstance().saveSubTasksArrayListToDb(subTasks);
        Log.e(TAG, "... AutoTimeLogs " + autoTimeLogs.size()+ " " + new Date().toString());
        DbHelper.getInstance().saveAutoTimeLogsArrayListToDb(autoTimeLogs);
        Log.e(TAG, "... ManualTimeLogs " + manualTimeLogs.size()+ " " + new Date().toString());
        DbHelper.getInstance().saveManualTimeLogsArrayListToDb(manualTimeLogs);

        Log.e(TAG, "Finish filling Ru " + new Date().toString());
    }

}
