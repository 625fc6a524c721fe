/*
 * Orders tasks with pinned ones first, then by ascending position within each group.
 */
package com.privinix.multitask.timetracker.beans;

import java.util.Comparator;

public class TaskSortNewToBottom implements Comparator<Task> {
    @Override
    public int compare(Task lhs, Task rhs) {
        // The default of -1 covers the case where lhs is pinned and rhs is not.
        int result = -1;

        if (lhs.isPinned() == rhs.isPinned()) {
            result = lhs.getPosition() < rhs.getPosition() ? -1 : lhs.getPosition() == rhs.getPosition() ? 0 : 1;
        } else if (!lhs.isPinned()) {
            result = 1;
        }

        return result;
    }
}
