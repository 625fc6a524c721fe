package com.privinix.multitask.timetracker.beans;

import com.privinix.multitask.timetracker.util.DbHelper;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * One timer run of a task or of one of its subtasks; times are epoch seconds.
 */
public class AutoTimeLog {

    @Id
    private String id = "";
    private String taskId = "";
    /**
     * Empty when the log belongs to the task itself.
     */
    private String subTaskId = "";
    private long timeStart = 0;
    /**
     * 0 while the log is running.
     */
    private long timeStop = 0;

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

    public void setSubTaskId(String subTaskId) {
        this.subTaskId = subTaskId;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    public long getTimeStop() {
        return timeStop;
    }

    public void setTimeStop(long timeStop) {
        this.timeStop = timeStop;
    }

    public void saveToDb() {
        DbHelper.getInstance().insertOrUpdateObjectToDb(this, id);
    }

    public void removeFromDb() {
        DbHelper.getInstance().removeObjectFromDb(this, id);
    }
}
