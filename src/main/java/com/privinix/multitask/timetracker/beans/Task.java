/*
 * A task record mapped to a database table through afinal annotations: @Id marks the key, and
 * @Transient fields live only in memory. Besides its stored settings, a task carries lists of
 * subtasks, automatic time logs and manual time logs, and fillTimes reduces them to the cached
 * totalTime and currentTime. saveToDb and removeFromDb hand the object and its id to the DbHelper
 * singleton.
 */
package com.privinix.multitask.timetracker.beans;

import com.privinix.multitask.timetracker.util.DbHelper;

import java.util.ArrayList;
import java.util.Iterator;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Transient;

public class Task {

    /**
     * Status codes run from 0 to 4 as plain constants; setStatus stores any int without checking
     * that it is in this range.
     */
    @Transient
    public static final int STATUS_NEW = 0;
    @Transient
    public static final int STATUS_ACTIVE = 1;
    @Transient
    public static final int STATUS_DONE = 2;
    @Transient
    public static final int STATUS_OVER_LIMIT = 3;
    @Transient
    public static final int STATUS_ARCHIVED = 4;

    @Id
    private String id = "";
    private String title = "";
    private String description = "";
    private long timeLimit = 0;
    private boolean isNoOverLimit = false;
    private int position = 0;
    private int status = STATUS_NEW;
    private boolean isPinned = false;
    private long color = 0;
    private boolean isLimitAsCountdown = false;
    private float rate = 0;
    private int limitType = 0;
    /**
     * These cache the results of fillTimes; they stay 0 until it runs and do not advance on their
     * own while a log is running.
     */
    @Transient
    private long totalTime = 0;
    @Transient
    private long currentTime = 0;

    @Transient
    private ArrayList<SubTask> subTasks = new ArrayList<>();
    @Transient
    private ArrayList<AutoTimeLog> autoTimeLogs = new ArrayList<>();
    @Transient
    private ArrayList<ManualTimeLog> manualTimeLogs = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public boolean isNoOverLimit() {
        return isNoOverLimit;
    }

    public void setNoOverLimit(boolean noOverLimit) {
        isNoOverLimit = noOverLimit;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
    }

    public long getColor() {
        return color;
    }

    public void setColor(long color) {
        this.color = color;
    }

    public boolean isLimitAsCountdown() {
        return isLimitAsCountdown;
    }

    public void setLimitAsCountdown(boolean limitAsCountdown) {
        isLimitAsCountdown = limitAsCountdown;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public int getLimitType() {
        return limitType;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it alter this task.
     */
    public ArrayList<SubTask> getSubTasks() {
        return subTasks;
    }

    public void setSubTasks(ArrayList<SubTask> subTasks) {
        this.subTasks = subTasks;
    }

    public ArrayList<AutoTimeLog> getAutoTimeLogs() {
        return autoTimeLogs;
    }

    public void setAutoTimeLogs(ArrayList<AutoTimeLog> autoTimeLogs) {
        this.autoTimeLogs = autoTimeLogs;
    }

    public ArrayList<ManualTimeLog> getManualTimeLogs() {
        return manualTimeLogs;
    }

    public void setManualTimeLogs(ArrayList<ManualTimeLog> manualTimeLogs) {
        this.manualTimeLogs = manualTimeLogs;
    }

    public void saveToDb() {
        DbHelper.getInstance().insertOrUpdateObjectToDb(this, id);
    }

    public void removeFromDb() {
        DbHelper.getInstance().removeObjectFromDb(this, id);
    }

    /**
     * Auto logs are counted in seconds, since now is currentTimeMillis divided by 1000. A finished
     * log adds stop minus start, and a running log (stop 0) adds now minus start. Then every
     * manual log's time and each subtask's total are added. Example: a log from 1000 to 1600 gives
     * 600, and one started 30 s ago gives 30; adding a manual 120 and a subtask total of 50 makes
     * 800.
     */
    public long calculateTotalTime() {
        long result = 0;

        // Auto time logs
        ArrayList<AutoTimeLog> autoTimeLogsTmp = new ArrayList<>();
        // Each loop walks a copy, so changes to the task's own lists during the loop don't disturb
        // the iteration.
        autoTimeLogsTmp.addAll(autoTimeLogs);
        for (AutoTimeLog autoTimeLog : autoTimeLogsTmp) {
            if (autoTimeLog.getTimeStop() == 0) {
                result += System.currentTimeMillis() / 1000 - autoTimeLog.getTimeStart();
            } else {
                result += autoTimeLog.getTimeStop() - autoTimeLog.getTimeStart();
            }
        }

        // Manual time logs
        ArrayList<ManualTimeLog> manualTimeLogsTmp = new ArrayList<>();
        manualTimeLogsTmp.addAll(manualTimeLogs);
        for (ManualTimeLog manualTimeLog : manualTimeLogsTmp) {
            result += manualTimeLog.getTime();
        }

        // Add subtask time
        ArrayList<SubTask> subTasksTmp = new ArrayList<>();
        subTasksTmp.addAll(subTasks);
        for (SubTask subTask : subTasksTmp) {
            // The subtask's times are filled before its total is read; calculateCurrentTime later
            // reads the current times this pass leaves behind.
            subTask.fillTimes();
            result += subTask.getTotalTime();
        }

        return result;
    }

    /**
     * Returns the elapsed seconds of the first auto log whose stop is 0. If no such log gives a
     * nonzero value, it takes the first subtask with a nonzero current time, and otherwise returns
     * 0.
     */
    public long calculateCurrentTime() {
        long result = 0;

        // Auto time logs
        ArrayList<AutoTimeLog> autoTimeLogsTmp = new ArrayList<>();
        autoTimeLogsTmp.addAll(autoTimeLogs);
        for (AutoTimeLog autoTimeLog : autoTimeLogsTmp) {
            if (autoTimeLog.getTimeStop() == 0) {
                result = System.currentTimeMillis() / 1000 - autoTimeLog.getTimeStart();
                break;
            }
        }

        // result is 0 both when no log is running and when one started less than a second ago; in
        // either case the subtasks are checked.
        if (result == 0) {
            ArrayList<SubTask> subTasksTmp = new ArrayList<>();
            subTasksTmp.addAll(subTasks);
            for (SubTask subTask : subTasksTmp) {
                if (subTask.getCurrentTime() != 0) {
                    result = subTask.getCurrentTime();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Order matters: calculateTotalTime calls fillTimes on every subtask, so the subtask current
     * times read by calculateCurrentTime are the ones just filled.
     */
    public void fillTimes(){
        totalTime = calculateTotalTime();
        currentTime = calculateCurrentTime();
    }
}
