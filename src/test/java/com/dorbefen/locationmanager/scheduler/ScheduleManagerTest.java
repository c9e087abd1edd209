/*
 * Tests the parsing of schedule entries, written as days, a start-end time and an optional mode
 * word, and the search for the window in force at a given moment. findActive returns the window
 * that covers the moment, or null. It also writes the next start or end boundary into the
 * one-element array passed to it.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {

    /** Epoch ms of the given local date and time. */
    static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes seconds and milliseconds, so results compare exactly; the month is
        // shifted because Calendar months start at 0.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void parsesDaysTimesAndMode() {
        ScheduleManager.Window w = ScheduleManager.parseEntry("1,3-5 09:15-17:30 geofence");
        assertEquals(9 * 60 + 15, w.startMinute);
        assertEquals(17 * 60 + 30, w.endMinute);
        assertEquals(0, w.trackingMode);
        // The day array has eight slots and slot 0 is unused, so "1,3-5" sets slots 1, 3, 4 and 5.
        assertEquals(Arrays.asList(false, true, false, true, true, true, false, false), toList(w.days));
        // With no mode word the mode is 1, while "geofence" gives 0.
        assertEquals(1, ScheduleManager.parseEntry("7 8-9").trackingMode);
    }

    @Test
    public void skipsMalformedEntries() {
        // Day 8, hour 25, a missing end time and the unknown mode "walk" each drop their entry, so
        // only the last entry is kept.
        List<ScheduleManager.Window> windows = ScheduleManager.parse(Arrays.asList(
                "8 09:00-10:00", "1-7 25:00-26:00", "1-7 09:00", "2-6 09:00-17:00 walk", "2-6 09:00-17:00"));
        assertEquals(1, windows.size());
    }

    @Test
    public void findsTheWindowInForceAndTheNextBoundary() {
        // 2026-12-16 is a Wednesday (day 4).
        List<ScheduleManager.Window> windows = ScheduleManager.parse(Arrays.asList("4 09:00-17:00", "5 22:00-06:00 geofence"));
        long[] next = new long[1];

        assertNull(ScheduleManager.findActive(windows, at(2026, 12, 16, 8, 0), next));
        assertEquals(at(2026, 12, 16, 9, 0), next[0]);

        assertSame(windows.get(0), ScheduleManager.findActive(windows, at(2026, 12, 16, 12, 0), next));
        assertEquals(at(2026, 12, 16, 17, 0), next[0]);

        // The end minute is not part of the window, so the next boundary becomes Thursday's 22:00
        // start on the following day.
        assertNull(ScheduleManager.findActive(windows, at(2026, 12, 16, 17, 0), next));
        assertEquals(at(2026, 12, 17, 22, 0), next[0]);

        // Past midnight, the Thursday window is still in force.
        assertSame(windows.get(1), ScheduleManager.findActive(windows, at(2026, 12, 18, 5, 59), next));
        assertEquals(at(2026, 12, 18, 6, 0), next[0]);
        // From Friday 06:00 the next start found is the following Wednesday 09:00, seven days
        // after the first one.
        assertEquals(at(2026, 12, 23, 9, 0), nextAfter(windows, at(2026, 12, 18, 6, 0)));
    }

    static long nextAfter(List<ScheduleManager.Window> windows, long now) {
        long[] next = new long[1];
        ScheduleManager.findActive(windows, now, next);
        return next[0];
    }

    static List<Boolean> toList(boolean[] days) {
        Boolean[] boxed = new Boolean[days.length];
        for (int i = 0; i < days.length; i++) boxed[i] = days[i];
        return Arrays.asList(boxed);
    }
}
