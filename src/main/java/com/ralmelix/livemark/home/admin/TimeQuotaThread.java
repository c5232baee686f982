/*
 * Runs a background loop that, every two seconds, records connection time against the quota of the
 * user given by setCurrentUser. Time is recorded only when that user's filter settings enable time
 * quota and the schedule allows access now. start looks up the needed services and launches the
 * thread; stop clears the flag and joins it. The loop also ends when the usage tracker stops or
 * the filtering service is no longer started.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.livemark.home.admin.net.ConnectionStats;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.garvivel.core.CoreResources;
import com.garvivel.home.HomeUtils;
import com.b.component.ManagedComponent;
import org.slf4j.Logger;

public class TimeQuotaThread extends ManagedComponent implements UpdateTask {

	protected final static Logger log = CoreResources.logger;
	private TimeRestrictionManager quotaConfigService;
	private FilteringService filteringService;
	private QuotaTracker connectTimeService;
	private String threadName;
	private Thread thread;
	/**
	 * Volatile so the worker thread sees the false written by stop.
	 */
	private volatile boolean running;
	/**
	 * Copied into a local at the start of each pass, so one pass works with a single user.
	 */
	private UserAccount currentUser;

	public TimeQuotaThread() {
		this("");
	}

	public TimeQuotaThread(String threadName) {
		// The suffix is appended to the given name, so "" gives "TimeQuota" and "Home" gives
		// "HomeTimeQuota".
		this.threadName = threadName + "TimeQuota";
	}

	@Override
	public void start() {
		super.start();
		quotaConfigService = getQuotaConfigService();
		filteringService = requireComponent(FilteringService.class);
		assert filteringService.getState() != null;
		connectTimeService = getConnectTimeService();
		// running is set before the worker starts, so this is true only while an earlier worker
		// loop is still active, and a stop() that comes before run() still ends the loop.
		if (isRunning()) {
			log.debug("ConnectTime Thread already started");
		} else if (!isRunning()) {
			running = true;
			thread = new Thread(this, threadName);
			thread.start();
			log.debug("ConnectTime Thread started");
		}
	}

	protected QuotaTracker getConnectTimeService() {
		if (connectTimeService == null) {
			connectTimeService = requireComponent(QuotaTracker.class);
		}
		return connectTimeService;
	}

	protected TimeRestrictionManager getQuotaConfigService() {
		if (quotaConfigService == null) {
			quotaConfigService = requireComponent(TimeRestrictionManager.class);
		}
		return quotaConfigService;
	}

	@Override
	public void run() {
		// Each pass both sleeps for and records this same 2000 ms.
		long sleepInterval = 2 * 1000;

		while (isRunning()) {
			try {
				UserAccount user = currentUser;
				if (user != null) {
					FilterSettings profilesInfo = filteringService.dataFor(user);
					if (profilesInfo != null) {
						if (profilesInfo.isTimeQuotaEnabled()) {
							ScheduleSettings quotaConfig = quotaConfigService.dataFor(user);
							// When the schedule is not in use the user may always connect;
							// otherwise isAllowedNow decides.
							boolean canConnect = !quotaConfig.isUse() || quotaConfigService.isAllowedNow(quotaConfig);
							if (canConnect) {
								ConnectionStats quota = quotaConfig.getConnectTime();
								boolean userConnected = HomeUtils.isBrowserRunning(user.getLogin(), true);
								// Usage is recorded whether or not the browser is running, with
								// that fact passed along to the tracker.
								connectTimeService.recordUsage(sleepInterval, quota, userConnected);
							}
						} else {
							// Reached when time quota is disabled for the user, and nothing is
							// recorded.
							log.warn("Could not find time quota info for {}", user);
						}
					}
				}

				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException e) {
					// The interrupt is only logged, so the loop goes on until isRunning turns
					// false.
					log.error("Interrupted while sleeping in time quota thread", e);
				}
			} catch (Throwable e) {
				log.error("Error during time quota thread", e);
			}
		}
		log.trace("End of run for {}", this);
	}

	public boolean isRunning() {
		// running is checked first, so before start() the services that are still null are never
		// touched.
		return running &&
				connectTimeService.isRunning() &&
				filteringService.getState().isStarted();
	}

	@Override
	public boolean stop() {
		boolean stopped = super.stop();
		if (stopped) {
			running = false;
			// wait for the worker thread to leave its loop
			try {
				thread.join();
				// Reports success only if the flag is still false once the worker has ended.
				stopped = !running;
			} catch (InterruptedException e) {
				log.error(e.toString());
			}
		}
		return stopped;
	}

	public void setCurrentUser(UserAccount user) {
		this.currentUser = user;
	}

}
