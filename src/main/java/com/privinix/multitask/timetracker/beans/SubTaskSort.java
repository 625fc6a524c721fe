/*
 * Orders subtasks by ascending position; equal positions compare as 0, so a stable sort keeps
 * their order.
 */
package com.privinix.multitask.timetracker.beans;

import java.util.Comparator;

public class SubTaskSort implements Comparator<SubTask> {
    @Override
    public int compare(SubTask lhs, SubTask rhs) {
        return lhs.getPosition() < rhs.getPosition() ? -1 : lhs.getPosition() == rhs.getPosition() ? 0 : 1;
    }
}
