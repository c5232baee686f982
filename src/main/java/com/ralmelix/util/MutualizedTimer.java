package com.ralmelix.util;

import com.jalnedor.common.Foundation;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class MutualizedTimer {
	
	protected static final Logger LOG = Foundation.LOG;

	private static Timer timer;

	private MutualizedTimer() {
	}

	
	public static void init(boolean daemon) {
		if (timer == null) {
			LOG.debug("MutualizedTimer init" + (daemon ? " as a daemon" : ""));
			timer = new Timer("MutualizedTimer", daemon);
		} else {
			LOG.warn("Already initialize: {}", timer);
		}
	}
	
	private static void checkInitialized() {
		if (timer == null) {
			throw new IllegalStateException("Mutualized Timer must be initialized.");
		}
	}

	public static void discard() {
		if (timer != null) {
			LOG.debug("Discarding timer");
			timer.cancel();
			timer = null;
		}
	}

	public static int purge() {
		checkInitialized();
		return timer.purge();
	}

	public static void scheduleAtWithPeriod(final TimerTask task, final Date firstTime, final long period) {
		checkInitialized();
		timer.schedule(task, firstTime, period);
	}

	public static void scheduleAt(final TimerTask task, final Date firstTime) {
		checkInitialized();
		timer.schedule(task, firstTime);
	}

	public static void scheduleWithUnits(TimerTask task, long delay, TimeUnit delayUnit, long period, TimeUnit periodUnit) {
		checkInitialized();
		timer.schedule(task, delayUnit.toMillis(delay), periodUnit.toMillis(period));
	}

	/**
	 * Schedules the specified task for execution after the specified delay and period/interval in
	 * milliseconds.
	 *
	 * @param task
	 * @param delay
	 * @param period
	 */
	public static void scheduleDelayed(TimerTask task, long delay, long period) {
		checkInitialized();
		timer.schedule(task, delay, period);
	}

	/**
	 * Schedules the specified task for execution after with a specified time unit.
	 */
	public static void scheduleAfter(TimerTask task, long delay, TimeUnit delayUnit) {
		checkInitialized();
		timer.schedule(task, delayUnit.toMillis(delay));
	}
	
	/**
	 * Schedules the specified task for repeated fixed-rate execution with a period in milliseconds.
	 * @see Timer#scheduleAtFixedRate(TimerTask, Date, long)
	 */
	public static void scheduleRepeatingAt(final TimerTask task, final Date firstTime, final long intervalMs) {
		checkInitialized();
		timer.scheduleAtFixedRate(task, firstTime, intervalMs);
	}

	/**
	 * Schedules the specified task for repeated fixed-rate execution with a delay. The first execution
	 * will be in the specified delay from now with a repetition interval in milliseconds.
	 * @see Timer#scheduleAtFixedRate(TimerTask, long, long)
	 */
	public static void scheduleRepeating(final TimerTask task, final long delay, final long intervalMs) {
		checkInitialized();
		timer.scheduleAtFixedRate(task, delay, intervalMs);
	}
}
