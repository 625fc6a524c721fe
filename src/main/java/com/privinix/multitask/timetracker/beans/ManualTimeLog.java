package com.privinix.multitask.timetracker.beans;

import com.privinix.multitask.timetracker.util.DbHelper;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * A manual correction of a task's or subtask's time.
 */
public class ManualTimeLog {

    @Id
    private String id = "";
    private String taskId = "";
    /**
     * Empty when the correction belongs to the task itself.
     */
    private String subTaskId = "";
    /**
     * When the correction was made, in epoch seconds.
     */
    private long addTime = 0;
    /**
     * Seconds added; negative for removed time.
     */
    private long time = 0;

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

    public String getSubTaskId() {
        return subTaskId;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void saveToDb() {
        DbHelper.getInstance().insertOrUpdateObjectToDb(this, id);
    }
}
