/*
 * Static helpers for the time tracker, grouped into five kinds. Random ids and numbers come from
 * one shared SecureRandom. Second counts are turned into clock text or spoken phrases. The active
 * task, subtask and auto time log are kept in static fields of MultiTaskTimeTrackerApplication,
 * and the methods here stop and persist them. Task and subtask list positions are computed and
 * swapped. Calendar period bounds and interval lists are built for statistics. Every timestamp
 * these methods take or return is in epoch seconds, converted to milliseconds only for Calendar
 * and Date.
 */
package com.privinix.multitask.timetracker.util;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.privinix.multitask.timetracker.MultiTaskTimeTrackerApplication;
import com.privinix.multitask.timetracker.beans.AutoTimeLog;
import com.privinix.multitask.timetracker.beans.StatisticTimeByIntervalByDateUiItem;
import com.privinix.multitask.timetracker.beans.SubTask;
import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.config.UserSettings;
import com.privinix.multitask.timetracker.ui.service.TaskTimerService;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Utils {
    /**
     * Shared by randomString, randomInt and randomBoolean, so every random value in this class
     * comes from one generator.
     */
    private static SecureRandom secureRandom = new SecureRandom();
    /**
     * The 62 characters randomString picks from with equal probability.
     */
    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * Minimum length, in seconds, of a stopped auto time log that saveOrRemoveAutoTimeLog keeps.
     */
    private static final long BAD_TIME_INTERVAL = 2;
    /**
     * Character count of ids from newId.
     */
    private static final int ID_LENGTH = 10;

    public static String newUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds len characters, each drawn independently from ALPHANUMERIC. A len of 0 gives an empty
     * string.
     */
    public static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++)
            sb.append(ALPHANUMERIC.charAt(secureRandom.nextInt(ALPHANUMERIC.length())));
        return sb.toString();
    }

    /**
     * Returns a value from min inclusive to max exclusive; for example, randomInt(5, 8) yields 5,
     * 6 or 7. max must be greater than min, because nextInt throws IllegalArgumentException for a
     * bound of zero or less.
     */
    public static int randomInt(int min, int max) {
        return secureRandom.nextInt(max - min) + min;
    }

    public static boolean randomBoolean() {
        return secureRandom.nextBoolean();
    }

    /**
     * Ten random alphanumeric characters; uniqueness is not checked.
     */
    public static String newId() {
        return Utils.randomString(Utils.ID_LENGTH);
    }

    /**
     * Formats a signed second count as H:MM:SS, with hours unpadded and not wrapped at 24; for
     * example, 3725 gives "1:02:05" and -65 gives "-0:01:05".
     */
    public static String timeToString(long time) {
        StringBuilder result = new StringBuilder("");

        if (time < 0) {
            result.append("-");
        }

        long tmpTime = Math.abs(time);

        // The remainder differs from the value only when it is at least 3600, so this branch runs
        // when there is at least one whole hour.
        if (tmpTime % 3600 != tmpTime) {
            result.append(tmpTime / 3600).append(":");
        } else {
            result.append("0:");
        }

        tmpTime = tmpTime % 3600;
        // After removing hours, this is true when at least 60 seconds remain, meaning there is at
        // least one whole minute to print.
        if (tmpTime % 60 != tmpTime) {
            if (tmpTime / 60 < 10) {
                result.append("0").append(tmpTime / 60).append(":");
            } else {
                result.append(tmpTime / 60).append(":");
            }
        } else {
            result.append("00:");
        }

        // The seconds left over after whole minutes are always padded to two digits.
        tmpTime = tmpTime % 60;
        if (tmpTime > 0) {
            if (tmpTime < 10)
                result.append("0").append(tmpTime);
            else
                result.append(tmpTime);
        } else {
            result.append("00");
        }

        return result.toString();
    }

    /**
     * Same hour and minute steps as timeToString, but leftover seconds are truncated; for example,
     * 3725 gives "1:02" and 59 gives "0:00".
     */
    public static String timeToStringWithoutSeconds(long time) {
        StringBuilder result = new StringBuilder("");

        if (time < 0) {
            result.append("-");
        }

        long tmpTime = Math.abs(time);

        if (tmpTime % 3600 != tmpTime) {
            result.append(tmpTime / 3600).append(":");
        } else {
            result.append("0:");
        }

        tmpTime = tmpTime % 3600;
        if (tmpTime % 60 != tmpTime) {
            if (tmpTime / 60 < 10) {
                result.append("0").append(tmpTime / 60);
            } else {
                result.append(tmpTime / 60);
            }
        } else {
            result.append("00");
        }

        return result.toString();
    }

    /**
     * Builds a phrase such as "2 hours, 5 minutes" and ignores the sign. Leftover seconds are
     * dropped, so anything under 60 seconds returns an empty string. An hour-only value keeps its
     * trailing ", ".
     */
    public static String timeToStringForSpeech(long time, Locale currentLocale) {
        StringBuilder result = new StringBuilder("");

        long tmpTime = Math.abs(time);

        // Hours are spoken only when there is at least one whole hour; zero hours adds nothing.
        if (tmpTime % 3600 != tmpTime) {
            long hours = tmpTime / 3600L;
            result.append(hours);

            // English wording is chosen only when the locale is the Locale.ENGLISH constant
            // itself; any other locale gets the Cyrillic forms.
            if (currentLocale == Locale.ENGLISH) {
                if (hours == 1) {
                    result.append(" hour, ");
                } else {
                    result.append(" hours, ");
                }
            } else {
                // Picks between three Cyrillic forms by the last digits of the count. A count
                // ending in 1, except 11, takes the first form; for example, 21 does. A count
                // ending in 2 to 4, except 12 to 14, takes the second form; for example, 22 does.
                // Everything else takes the third form; for example, 12 and 25 do.
                if ((hours % 10 == 1) && (hours % 100 != 11)) {
                    result.append(" час, ");
                } else if ((hours % 10 > 1) && (hours % 10 < 5) && ((hours % 100 < 12) || (hours % 100 > 14))) {
                    result.append(" часа, ");
                } else {
                    result.append(" часов, ");
                }
            }
        }

        tmpTime = tmpTime % 3600;
        // As with hours, minutes are spoken only if at least one whole minute remains after
        // removing hours.
        if (tmpTime % 60 != tmpTime) {
            long minutes = tmpTime / 60L;
            result.append(minutes);

            if (currentLocale == Locale.ENGLISH) {
                if (minutes == 1) {
                    result.append(" minute");
                } else {
                    result.append(" minutes");
                }
            } else {
                if ((minutes % 10 == 1) && (minutes % 100 != 11)) {
                    result.append(" минута");
                } else if ((minutes % 10 > 1) && (minutes % 10 < 5) && ((minutes % 100 < 12) || (minutes % 100 > 14))) {
                    result.append(" минуты");
                } else {
                    result.append(" минут");
                }
            }
        }

        return result.toString();
    }

    /**
     * Long multipliers keep the arithmetic in long, so large hour counts cannot overflow int; for
     * example, (2, 30) gives 9000.
     */
    public static long getSecondsFromHoursAndMinutes(int hours, int minutes) {
        return hours * 3600L + minutes * 60L;
    }

    /**
     * Inclusive at both ends; when min is greater than max, the result is false for every value.
     */
    public static boolean between(long min, long max, long value) {
        return ((min <= value) && (value <= max));
    }

    public static boolean between(int min, int max, int value) {
        return ((min <= value) && (value <= max));
    }

    public static boolean between(float min, float max, float value) {
        return ((min <= value) && (value <= max));
    }

    /**
     * A stopped log shorter than BAD_TIME_INTERVAL is dropped from memory and from the database;
     * every other log, including an open one with stop 0, is saved. For example, start 100 and
     * stop 101 is removed, while stop 102 is saved.
     */
    public static void saveOrRemoveAutoTimeLog(AutoTimeLog autoTimeLog) {
        if ((autoTimeLog.getTimeStop() != 0)
                && ((autoTimeLog.getTimeStop() - autoTimeLog.getTimeStart()) < Utils.BAD_TIME_INTERVAL)) {

            // A non-empty subtask id means the log belongs to that subtask's list; otherwise it
            // belongs to the task's list. Only the owner found in the shared map is updated, and a
            // missing owner is skipped.
            if (!autoTimeLog.getSubTaskId().isEmpty()) {
                SubTask subTask = MultiTaskTimeTrackerApplication.subTasksMap.get(autoTimeLog.getSubTaskId());
                if (subTask != null) {
                    subTask.getAutoTimeLogs().remove(autoTimeLog);
                }
            } else {
                Task task = MultiTaskTimeTrackerApplication.tasksMap.get(autoTimeLog.getTaskId());
                if (task != null) {
                    task.getAutoTimeLogs().remove(autoTimeLog);
                }
            }

            autoTimeLog.removeFromDb();
        } else {
            autoTimeLog.saveToDb();
        }
    }

    /**
     * Returns one more than the highest position, or 0 for an empty list or all-negative
     * positions; for example, positions 0, 3 and 1 give 4.
     */
    public static int getMaxTaskPosition() {
        int result = 0;
        ArrayList<Task> tasks = new ArrayList<>();
        // Iterates over a copy of the shared task list rather than the list itself.
        tasks.addAll(MultiTaskTimeTrackerApplication.tasks);

        for (Task task : tasks) {
            if (task.getPosition() >= result) {
                result = task.getPosition() + 1;
            }
        }

        return result;
    }

    /**
     * Same rule as getMaxTaskPosition, applied to the given subtask list through a copy of it.
     */
    public static int getMaxSubTaskPosition(ArrayList<SubTask> subTasks) {
        int result = 0;
        ArrayList<SubTask> subTasksTmp = new ArrayList<>();
        subTasksTmp.addAll(subTasks);

        for (SubTask subTask : subTasksTmp) {
            if (subTask.getPosition() >= result) {
                result = subTask.getPosition() + 1;
            }
        }

        return result;
    }

    /**
     * Swaps the pinned flag along with the position, so each slot keeps its pinned state while the
     * two tasks trade places.
     */
    public static void swapTaskPositions(Task task1, Task task2) {
        int tmpPosition = task1.getPosition();
        boolean tmpPinned = task1.isPinned();

        task1.setPosition(task2.getPosition());
        task1.setPinned(task2.isPinned());

        task2.setPosition(tmpPosition);
        task2.setPinned(tmpPinned);
    }

    public static void swapSubTaskPositions(SubTask task1, SubTask task2) {
        int tmpPosition = task1.getPosition();
        task1.setPosition(task2.getPosition());
        task2.setPosition(tmpPosition);
    }

    /**
     * A log counts as open only when it exists, has a nonzero start and still has stop 0.
     */
    public static boolean isHaveOpenActiveLog() {
        return (null != MultiTaskTimeTrackerApplication.activeAutoTimeLog)
                && (0 != MultiTaskTimeTrackerApplication.activeAutoTimeLog.getTimeStart())
                && (0 == MultiTaskTimeTrackerApplication.activeAutoTimeLog.getTimeStop());
    }

    /**
     * Returns true only when a task was active. The active subtask is cleared in every case, and
     * an open log is closed even if no task is active.
     */
    public static boolean stopCurrentAutoTimeLog(Context context) {
        boolean result = false;

        if (isHaveOpenActiveLog()) {
            // Stop time is taken in seconds to match the log's start time, so the
            // BAD_TIME_INTERVAL check compares seconds.
            MultiTaskTimeTrackerApplication.activeAutoTimeLog.setTimeStop(System.currentTimeMillis() / 1000L);
            Utils.saveOrRemoveAutoTimeLog(MultiTaskTimeTrackerApplication.activeAutoTimeLog);

            // Cleared after saving, so isHaveOpenActiveLog is false from here on.
            MultiTaskTimeTrackerApplication.activeAutoTimeLog = null;
        }

        MultiTaskTimeTrackerApplication.activeSubTask = null;

        if (null != MultiTaskTimeTrackerApplication.activeTask) {
            result = true;
            Task activeTask = MultiTaskTimeTrackerApplication.activeTask;
            // The shared field is cleared before recalculating, while the local reference is still
            // used to update and save the task.
            MultiTaskTimeTrackerApplication.activeTask = null;

            // update time totals and status
            activeTask.fillTimes();
            // Recomputes the task's status from the totals that fillTimes has just refreshed.
            Utils.setStatusByTime(activeTask);
            activeTask.saveToDb();


            // reset active ids in user settings and stop timer service
            UserSettings.getInstance().clearActiveIds();
            Intent broadcast = new Intent();
            broadcast.setAction(TaskTimerService.ACTION_STOP_TIMER);
            // Tells TaskTimerService to stop its timer; this happens only when a task was active.
            context.sendBroadcast(broadcast);
        }

        return result;
    }

    public static void setStatusByTime(Task task) {
        // A time limit of 0 or less means no limit, giving the new status.
        if (task.getTimeLimit() > 0) {
            // For example, with a limit of 3600: a total of 3601 is over the limit, 3600 is done,
            // and 3599 is new.
            if (task.getTimeLimit() < task.getTotalTime()) {
                task.setStatus(Task.STATUS_OVER_LIMIT);
            } else if (task.getTimeLimit() == task.getTotalTime()) {
                task.setStatus(Task.STATUS_DONE);
            } else {
                task.setStatus(Task.STATUS_NEW);
            }
        } else {
            task.setStatus(Task.STATUS_NEW);
        }
    }

    /**
     * Moves whole hours out of a minutes field of 60 or more into the hours field, then pads the
     * remaining minutes to two digits. For example, hours "1" and minutes "135" become "3" and
     * "15", and minutes "120" with an empty hours field become "2" and "00".
     */
    public static void minutesToHours(EditText minutes, EditText hours) {
        if (!minutes.getText().toString().trim().isEmpty()) {
            // Text that is not a plain integer after trimming makes Integer.valueOf throw
            // NumberFormatException.
            int minutesTotal = Integer.valueOf(minutes.getText().toString().trim());
            int hoursTotal = 0;

            if (!hours.getText().toString().trim().isEmpty()) {
                hoursTotal = Integer.valueOf(hours.getText().toString().trim());

            }

            // Values under 60 leave both fields untouched, so no padding is applied to them.
            if (minutesTotal >= 60) {
                hoursTotal += minutesTotal / 60;
                minutesTotal = minutesTotal % 60;

                hours.setText(Integer.toString(hoursTotal));

                if (minutesTotal == 0) {
                    minutes.setText("00");
                } else if (minutesTotal < 10) {
                    minutes.setText("0" + Integer.toString(minutesTotal));
                } else {
                    minutes.setText(Integer.toString(minutesTotal));
                }
            }
        }
    }

    // Methods for detailed statistic

    public static long getBeginOfTheDay(long time) {
        // Uses the device's default time zone, so the same instant can map to different day starts
        // on different devices.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return cal.getTimeInMillis() / 1000L;
    }

    public static long getEndOfTheDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // Moves to midnight of the next day; subtracting one second below gives the last second of
        // the input's day, for example start plus 86399 on a 24-hour day.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return (cal.getTimeInMillis() / 1000L) - 1;
    }

    public static long getBeginOfTheWeek(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000L);
        // The first day of the week comes from the default locale, so weeks may start on Sunday or
        // Monday.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return cal.getTimeInMillis() / 1000L;
    }

    public static long getEndOfTheWeek(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000L);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        // One week after the week's first day; minus one second below gives the week's last
        // second.
        cal.add(Calendar.WEEK_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return (cal.getTimeInMillis() / 1000L) - 1;
    }

    public static long getBeginOfTheMonth(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000L);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return cal.getTimeInMillis() / 1000L;
    }

    public static long getEndOfTheMonth(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000L);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // One month after the first of the month; minus one second gives the last second of the
        // input's month, whatever its length.
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return (cal.getTimeInMillis() / 1000L) - 1;
    }

    public static long getBeginOfTheYear(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000L);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return cal.getTimeInMillis() / 1000L;
    }

    public static long getEndOfTheYear(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000L);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        // The next January 1st minus one second is the last second of the input's year.
        cal.add(Calendar.YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return (cal.getTimeInMillis() / 1000L) - 1;
    }

    /**
     * Splits begin to end into calendar days. Only the first item is clipped to begin and only the
     * last to end. For example, Monday 10:00 to Wednesday 15:00 gives three items: Monday 10:00 to
     * 23:59:59, all of Tuesday, and Wednesday 00:00 to 15:00. The list is empty when end is at or
     * before the start of begin's day.
     */
    public static ArrayList<StatisticTimeByIntervalByDateUiItem> prepareIntervalsArrayByDay(long begin, long end) {
        ArrayList<StatisticTimeByIntervalByDateUiItem> result = new ArrayList<>();
        long endTime = end * 1000L;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(begin * 1000L); // Make sure we are at the start point
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        // Boundaries are aligned to calendar days, so the loop starts at or before begin and stops
        // once a boundary reaches end.
        while (cal.getTimeInMillis() < endTime) {
            StatisticTimeByIntervalByDateUiItem item = new StatisticTimeByIntervalByDateUiItem();
            item.intervalBegin = cal.getTimeInMillis() / 1000L;
            cal.add(Calendar.DAY_OF_YEAR, 1);
            // Re-pins the hour to zero after each step, so every boundary stays at the start of a
            // day.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            item.intervalEnd = (cal.getTimeInMillis() / 1000L) - 1;
            // The title is made from the unclipped start, before the first item's begin is
            // replaced below.
            item.title = DateFormat.getDateInstance().format(new Date(item.intervalBegin * 1000L));
            result.add(item);
        }

        // Clipping the first and last items keeps totals inside the requested range even though
        // the loop worked on whole periods.
        if (!result.isEmpty()) {
            // cut first and last interval begin/end
            result.get(0).intervalBegin = begin;
            result.get(result.size() - 1).intervalEnd = end;
        }

        return result;
    }

    /**
     * Works like prepareIntervalsArrayByDay, but with locale-defined weeks as the step.
     */
    public static ArrayList<StatisticTimeByIntervalByDateUiItem> prepareIntervalsArrayByWeek(long begin, long end) {
        ArrayList<StatisticTimeByIntervalByDateUiItem> result = new ArrayList<>();
        long endTime = end * 1000L;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(begin * 1000L); // Make sure we are at the start point
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        while (cal.getTimeInMillis() < endTime) {
            StatisticTimeByIntervalByDateUiItem item = new StatisticTimeByIntervalByDateUiItem();
            item.intervalBegin = cal.getTimeInMillis() / 1000L;
            cal.add(Calendar.WEEK_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            item.intervalEnd = (cal.getTimeInMillis() / 1000L) - 1;
            // Both dates come from the unclipped week bounds, so the first and last titles show
            // whole weeks even after clipping.
            item.title = DateFormat.getDateInstance().format(new Date(item.intervalBegin * 1000L))
                    + "\n"
                    + DateFormat.getDateInstance().format(new Date(item.intervalEnd * 1000L));
            result.add(item);
        }

        if (!result.isEmpty()) {
            // cut first and last interval begin/end
            result.get(0).intervalBegin = begin;
            result.get(result.size() - 1).intervalEnd = end;
        }

        return result;
    }

    /**
     * Works like prepareIntervalsArrayByDay, but one item per calendar month, titled by a
     * localized short month name and year.
     */
    public static ArrayList<StatisticTimeByIntervalByDateUiItem> prepareIntervalsArrayByMonth(long begin, long end) {
        ArrayList<StatisticTimeByIntervalByDateUiItem> result = new ArrayList<>();
        long endTime = end * 1000L;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(begin * 1000L); // Make sure we are at the start point
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        // Created once per call and reused for every item's title.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());

        while (cal.getTimeInMillis() < endTime) {
            StatisticTimeByIntervalByDateUiItem item = new StatisticTimeByIntervalByDateUiItem();
            item.intervalBegin = cal.getTimeInMillis() / 1000L;
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            item.intervalEnd = (cal.getTimeInMillis() / 1000L) - 1;
            item.title = simpleDateFormat.format(new Date(item.intervalBegin * 1000L));
            result.add(item);
        }

        if (!result.isEmpty()) {
            // cut first and last interval begin/end
            result.get(0).intervalBegin = begin;
            result.get(result.size() - 1).intervalEnd = end;
        }

        return result;
    }

    /**
     * Works like prepareIntervalsArrayByDay, but one item per calendar year, titled by the
     * four-digit year.
     */
    public static ArrayList<StatisticTimeByIntervalByDateUiItem> prepareIntervalsArrayByYear(long begin, long end) {
        ArrayList<StatisticTimeByIntervalByDateUiItem> result = new ArrayList<>();
        long endTime = end * 1000L;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(begin * 1000L); // Make sure we are at the start point
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

        while (cal.getTimeInMillis() < endTime) {
            StatisticTimeByIntervalByDateUiItem item = new StatisticTimeByIntervalByDateUiItem();
            item.intervalBegin = cal.getTimeInMillis() / 1000L;
            cal.add(Calendar.YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            item.intervalEnd = (cal.getTimeInMillis() / 1000L) - 1;
            item.title = simpleDateFormat.format(new Date(item.intervalBegin * 1000L));
            result.add(item);
        }

        if (!result.isEmpty()) {
            // cut first and last interval begin/end
            result.get(0).intervalBegin = begin;
            result.get(result.size() - 1).intervalEnd = end;
        }

        return result;
    }

    /**
     * Returns exactly one item spanning begin to end as given, with no calendar alignment or
     * clipping, and without checking their order.
     */
    public static ArrayList<StatisticTimeByIntervalByDateUiItem> prepareIntervalsArrayAll(long begin, long end) {
        ArrayList<StatisticTimeByIntervalByDateUiItem> result = new ArrayList<>();

        StatisticTimeByIntervalByDateUiItem item = new StatisticTimeByIntervalByDateUiItem();
        item.intervalBegin = begin;
        item.intervalEnd = end;
        item.title = DateFormat.getDateInstance().format(new Date(item.intervalBegin * 1000L))
                + "\n"
                + DateFormat.getDateInstance().format(new Date(item.intervalEnd * 1000L));

        result.add(item);

        return result;
    }
}
