/*
 * Tests QuotaTracker's remaining connect time, getElapsed: today's limit in minutes, read from the
 * stats' per-day list at today's index, less the time used today, with deleteMatching true once
 * that goes negative.
 */
package com.ralmelix.livemark.home.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralmelix.livemark.home.admin.net.ConnectionStats;
import com.store.platform.ZonedClock;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * The remaining time of today's connect-time quota, which the proxy's quota filter and the app
 * blocker block on.
 */
public class QuotaTrackerTest {

    private QuotaTracker tracker;
    private ConnectionStats stats;
    private int today;

    @Before
    public void setUp() {
        tracker = new QuotaTracker();
        // Today's index comes from the tracker's own clock, so the list slot written below is the
        // one the tracker reads.
        tracker.clock = new ZonedClock();
        today = QuotaTracker.dayIndex(tracker.clock.getCalendar());
        stats = new ConnectionStats(UserRegistry.DEFAULT_LOGIN_KEY);
        stats.setUse(true);
    }

    @Test
    public void remainingTimeIsTodaysLimitLessTheTimeUsed() {
        stats.getConnectTimeList().set(today, 90);
        stats.setElapsedTime(TimeUnit.MINUTES.toMillis(60));
        // With 90 minutes allowed and 60 used, 90 - 60 = 30 minutes are left, and deleteMatching
        // stays false.
        assertEquals(TimeUnit.MINUTES.toMillis(30), tracker.getElapsed(stats));
        assertFalse(tracker.deleteMatching(stats));

        stats.setElapsedTime(TimeUnit.MINUTES.toMillis(91));
        // 91 used leaves 90 - 91 = -1 minute, so the quota is spent.
        assertTrue(tracker.getElapsed(stats) < 0);
        assertTrue(tracker.deleteMatching(stats));
    }

    @Test
    public void timeUsedOnAnEarlierDayLeavesTodaysWholeLimit() {
        stats.getConnectTimeList().set(today, 90);
        stats.setElapsedTime(TimeUnit.MINUTES.toMillis(91));
        // Dated yesterday, the 91 minutes no longer count against today.
        stats.setDate(ConnectionStats.DATE_FORMAT.format(tracker.clock.getTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        assertEquals(TimeUnit.MINUTES.toMillis(90), tracker.getElapsed(stats));
        assertFalse(tracker.deleteMatching(stats));
    }

    @Test
    public void sundayIsDayZero() {
        Calendar sunday = Calendar.getInstance();
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // Both day indexings put Sunday at 0.
        assertEquals(0, QuotaTracker.dayIndex(sunday));
        assertEquals(0, TimeRestrictionManager.dayOfWeekIndex(sunday));
    }
}
