/*
 * Plain holder for one statistics row covering a time interval: its bounds, its auto, manual and
 * total times, and their display strings.
 */
package com.privinix.multitask.timetracker.beans;

public class StatisticTimeByIntervalByDateUiItem {
    public String title = "";
    public int color = 0;
    public long intervalBegin = 0;
    public long intervalEnd = 0;
    public long autoTime = 0;
    public long manualTime = 0;
    public long totalTime = 0;
    public String autoTimeText = "";
    public String manualTimeText = "";
    public String totalTimeText = "";
}
