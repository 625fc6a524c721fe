/*
 * Holds one subtask of a task: its stored fields (id, owning task id, title, position, hidden
 * flag) plus, not persisted, a link to its task, its auto and manual log lists, and the two totals
 * derived from them. Callers fill the log lists, then call fillTimes before reading getTotalTime
 * or getCurrentTime, since those only return what the last fillTimes call cached.
 */
package com.privinix.multitask.timetracker.beans;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Transient;

import java.util.ArrayList;

public class SubTask {

    @Id
    private String id = "";
    private String taskId = "";
    private String title = "";
    private int position = 0;
    private boolean isHidden = false;

    @Transient
    private Task task = null;
    /**
     * Cached results of fillTimes; not stored, recomputed from logs.
     */
    @Transient
    private long totalTime = 0;
    /**
     * Elapsed seconds of the running log as of the last fillTimes; stays 0 when no log was
     * running.
     */
    @Transient
    private long currentTime = 0;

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

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes what the next fillTimes counts.
     */
    public ArrayList<AutoTimeLog> getAutoTimeLogs() {
        return autoTimeLogs;
    }

    public ArrayList<ManualTimeLog> getManualTimeLogs() {
        return manualTimeLogs;
    }

    /**
     * Total: every auto log (a running one counts up to now) plus the manual logs, in seconds;
     * current: the elapsed seconds of the first running log, 0 if none runs.
     */
    public void fillTimes() {
        // Whole seconds, to match the epoch-second times stored in the logs.
        long now = System.currentTimeMillis() / 1000;
        long total = 0;
        long current = 0;

        // Iterates a snapshot, so the loop does not walk the live list while it is being summed.
        ArrayList<AutoTimeLog> autoTimeLogsTmp = new ArrayList<>(autoTimeLogs);
        for (AutoTimeLog autoTimeLog : autoTimeLogsTmp) {
            if (autoTimeLog.getTimeStop() == 0) {
                // A running log counts up to now: start 1000 with now 1600 adds 600.
                total += now - autoTimeLog.getTimeStart();
                // Only the first running log found sets current; any later running log still adds
                // to total.
                if (current == 0) {
                    current = now - autoTimeLog.getTimeStart();
                }
            } else {
                // A closed log adds its length: start 1000, stop 1300 adds 300.
                total += autoTimeLog.getTimeStop() - autoTimeLog.getTimeStart();
            }
        }

        ArrayList<ManualTimeLog> manualTimeLogsTmp = new ArrayList<>(manualTimeLogs);
        for (ManualTimeLog manualTimeLog : manualTimeLogsTmp) {
            // Manual times may be negative: a total of 900 with a manual -60 becomes 840.
            total += manualTimeLog.getTime();
        }

        // Both fields are set only after the sums finish, so they never hold a partial sum.
        totalTime = total;
        currentTime = current;
    }
}
