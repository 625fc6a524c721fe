/*
 * Checks with Robolectric that dragging a card in the main list changes the order shown and that
 * the order is stored: after a simulated restart the same order returns, with the pinned task
 * first despite its saved position 3.
 */
package com.privinix.multitask.timetracker;

import com.privinix.multitask.timetracker.beans.Task;
import com.privinix.multitask.timetracker.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Before
    public void setUp() {
        AppHarness.newProcess();
    }

    @Test
    public void dragReordersCardsAndTheOrderSurvivesARestartWithPinnedFirst() {
        AppHarness.saveTask("One", 0);
        AppHarness.saveTask("Two", 1);
        AppHarness.saveTask("Three", 2);
        Task pinned = AppHarness.saveTask("Pinned", 3);
        // Pinning after saveTask and saving through the task's own saveToDb writes the flag into
        // the stored row.
        pinned.setPinned(true);
        pinned.saveToDb();
        MainActivity main = AppHarness.startMain();
        assertEquals(Arrays.asList("Pinned", "One", "Two", "Three"), AppHarness.cardTitles(main));

        // Adapter positions: One, just below the pinned card, is dragged past Two and Three to the
        // end.
        AppHarness.drag(main.findViewById(R.id.recyclerView), 1, 3);
        assertEquals(Arrays.asList("Pinned", "Two", "Three", "One"), AppHarness.cardTitles(main));

        MainActivity restarted = AppHarness.restart();
        assertEquals(Arrays.asList("Pinned", "Two", "Three", "One"), AppHarness.cardTitles(restarted));
    }
}
