/*
 * Plain holder for one per-task statistics row: title, color, auto, manual and total times, and
 * their display strings.
 */
package com.privinix.multitask.timetracker.beans;

public class StatisticTimeByTaskByDateUiItem {
    public String title = "";
    public int color = 0;
    public long autoTime = 0;
    public long manualTime = 0;
    public long totalTime = 0;
    public String autoTimeText = "";
    public String manualTimeText = "";
    public String totalTimeText = "";
}
