/*
 * Display-ready row for one time log: formatted start, stop and total strings, plus a timestamp,
 * color and running flag.
 */
package com.privinix.multitask.timetracker.beans;

public class TimeLogUiItem {
    public String title = "";
    public String timeStart = "";
    public String timeStop = "";
    public String timeTotal = "";
    public long timestamp = 0;
    public int color = 0;
    public boolean isActive = false;
}
