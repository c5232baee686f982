/*
 * Persists each user's daily connection-time quota as ConnectionStats rows and computes how much
 * of today's allowance remains. Per-weekday limits in minutes sit in the connect time list, index
 * 0 for Sunday through 6 for Saturday. Elapsed time is kept in milliseconds, together with the
 * date it was recorded on. recordUsage and addUsage roll that date forward to today before adding
 * time, then save the entry. The ZonedClock is obtained in create, and stop also shuts down a
 * TimeQuotaThread if one was obtained.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.livemark.home.admin.net.ConnectionStats;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.b.component.ComponentManager;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.b.store.h2.DataStore;
import com.app.entity.persistence.mapping.FieldMapping;
import com.app.entity.persistence.mapping.ValueConverter;
import com.base.home.schedule.time.ConnectTimes;
import com.store.platform.ZonedClock;
import com.b.util.Version;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public class QuotaTracker extends UserScopedService<ConnectionStats> {
	public static final String DATA_KEY = "ctdata";

	protected ZonedClock clock;
	protected TimeQuotaThread timeQuotaThread;

	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Wednesday (4) maps to
	 * index 3.
	 */
	public static int dayIndex(Calendar inst) {
		return toIndex(inst.get(Calendar.DAY_OF_WEEK));
	}

	public static int toIndex(int fieldVal) {
		return fieldVal - 1;
	}

	public static String formatDate(ZonedClock baseClock) {
		return ConnectionStats.DATE_FORMAT.format(Long.valueOf(baseClock.getTimeMillis()));
	}

	/**
	 * True once today's allowance is used up, that is, when the remaining time is zero or
	 * negative. Unlimited entries return Long.MAX_VALUE and so never match.
	 */
	public boolean deleteMatching(ConnectionStats entry) {
		return getElapsed(entry) <= 0L;
	}

	// remaining time of today's quota in ms, Long.MAX_VALUE when unlimited
	public long getElapsed(ConnectionStats entry) {
		long v;

		if (!(entry.isUse())) {
			v = Long.MAX_VALUE;
		} else {
			// Time recorded on an earlier day is not today's: it counts as none used yet.
			String date = entry.getDate();
			long activeTime = date.isEmpty() || date.equals(formatDate(this.clock)) ? entry.getElapsedTime() : 0L;
			// A negative stored elapsed time is treated as unlimited.
			if (activeTime < 0) {
				v = Long.MAX_VALUE;
			} else {
				int dayInd = dayIndex(this.clock.getCalendar());
				long max = entry.getConnectTimeList().get(dayInd);
				// A day whose limit equals EMPTY_VALUE has no cap.
				if (max == ConnectionStats.EMPTY_VALUE.intValue()) {
					v = Long.MAX_VALUE;
				} else {
					// Example: a 90-minute limit is 5,400,000 ms; with 1,800,000 ms used,
					// 3,600,000 ms remain. The result goes negative once usage passes the limit.
					long maxms = TimeUnit.MINUTES.toMillis(max);
					v = maxms - activeTime;
				}
			}
		}

		return v;
	}

	/**
	 * Returns the time remaining before delta is added. delta is added only when activate is set,
	 * the entry is in use, time remains, and today's limit is positive. In every other case the
	 * elapsed time is saved unchanged, apart from the day rollover.
	 */
	public long recordUsage(long delta, ConnectionStats entry,
			boolean activate) {
		String date = entry.getDate();
		long elapsed = entry.getElapsedTime();
		String today = formatDate(this.clock);
		boolean meter = true;
		// A new day resets the stored elapsed time before getElapsed runs, so yesterday's usage
		// does not reduce today's remaining time.
		if (!date.equals(today)) {
			entry.setDate(today);
			elapsed = 0L;
			entry.setElapsedTime(elapsed);
		}

		long remainingTime = getElapsed(entry);
		if (remainingTime > 0L) {
			int dayInd = 0;
			meter = entry.isUse();
			if (meter) {
				dayInd = dayIndex(this.clock.getCalendar());
				// Only a positive limit for today turns metering on.
				meter = entry.getConnectTimeList().get(dayInd) > 0;
			}
			if ((meter) && (activate))
				elapsed += delta;
		} else if (elapsed > 0L) {
			log.trace("Quota exceeded");
		}

		entry.setElapsedTime(elapsed);
		int i = saveEntity(entry);
		log.trace(i > 0 ? new StringBuilder().append("Saved ").append(entry)
				.toString() : "Nothing to update for quota");
		return remainingTime;
	}

	/**
	 * Unlike recordUsage, this adds activeTime without checking the use flag, the limit or the
	 * remaining time.
	 */
	public void addUsage(ConnectionStats entry, long activeTime) {
		String date = entry.getDate();
		long elapsed = entry.getElapsedTime();
		String today = formatDate(this.clock);
		if (!date.equals(today)) {
			entry.setDate(today);
			elapsed = 0L;
		}

		entry.setElapsedTime(elapsed + activeTime);
		saveEntity(entry);
	}

	@Override
	public void create(ComponentManager context) {
		super.create(context);

		// getElapsed, recordUsage and addUsage read this clock, so they depend on create having
		// run first.
		this.clock = context.getComponent(ZonedClock.class);
	}

	@Override
	protected Class<? extends Entity> entityClass() {
		return ConnectionStats.class;
	}

	@Override
	public void addLoaders(DynamicType dtype, Set<FieldMapping> store) {
		PersistenceMapper mapper = getEntityStore();
		DataStore.Table mappyTyped = getSchema().getOrCreateTable(DATA_KEY);

		// Inherited key columns go in first, then the four quota fields in the ctdata table. The
		// connect time list is stored as one comma-joined string through IntListCodec.
		super.addTableLoaders(store, mappyTyped);

		Collections
				.addAll(store, //
						mapper.mapField(ConnectionStats.useField, mappyTyped), //
						mapper.mapFieldWithLimit(ConnectionStats.ELAPSED_TIME,
								mappyTyped, 20), //
						mapper.mapFieldWithLimit(ConnectionStats.DATE,
								mappyTyped, 20), //
						mapper.mapFieldRange(
								ConnectionStats.CONNECT_TIME_LIST, mappyTyped,
								1, ScheduleSettings.getDaysInWeek() * 10,
								false, new QuotaTracker.IntListCodec()) //
				);
	}

	public TimeQuotaThread getTimeQuotaThread() {
		if (timeQuotaThread == null) {
			// Obtained from the manager on the first request and kept. stop acts on it only after
			// this method has been called.
			this.timeQuotaThread = getManager().getOrInstantiate(TimeQuotaThread.class).getComponent();
		}
		return this.timeQuotaThread;
	}

	@Override
	public boolean stop() {
		boolean stopped;
		stopped = super.stop();
		// The quota thread is stopped only when the base service stopped and a thread was
		// obtained. The result then reports whether that thread has actually stopped running.
		if ((stopped) && (this.timeQuotaThread != null)) {
			releaseSession();

			stopped = !this.timeQuotaThread.isRunning();
		}

		return stopped;
	}

	protected void releaseSession() {
		getManager().stopComponent(timeQuotaThread);
	}

	@Override
	public ConnectionStats createNew() {
		return new ConnectionStats(UserRegistry.DEFAULT_LOGIN_KEY);
	}

	public boolean isRunning() {
		return getState().isStarted();
	}

	@Override
	public void onScheduleChanged(Version oldPeriod, Version newPeriod) {
		// Each entry is adjusted for the new schedule version before sumCounts runs.
		for (ConnectionStats st : getAllEntries().values()) {
			applyPeriod(st, oldPeriod, newPeriod);
		}

		sumCounts();
	}

	public static void applyPeriod(ConnectionStats st, Version oldPeriod,
			Version newPeriod) {
		// Example: moving from 1.6 to 1.7 sets the elapsed time to ConnectTimes.total of the
		// connect time list. Moving from 0.6 to 1.7, or from 1.7 to 1.8, leaves the entry
		// untouched.
		if ((oldPeriod.getMajor() >= 1)
				&& (oldPeriod.getMinor() < 7)
				&& (newPeriod.getMinor() >= 7)) {
			st.setElapsedTime(ConnectTimes.total(st.getConnectTimeList()));
		}
	}

	/**
	 * Example: [60, 30, 0] is stored as 60,30,0 and read back as the same list. An empty string
	 * yields an empty list, and a non-numeric token throws NumberFormatException.
	 */
	static class IntListCodec implements ValueConverter<List<Integer>, String> {
		private String SEPARATOR = ",";

		@Override
		public List<Integer> fromDatabase(String entity) {
			List<Integer> result = new ArrayList<Integer>();
			StringTokenizer st = new StringTokenizer(entity, this.SEPARATOR);
			while (st.hasMoreTokens()) {
				result.add(Integer.valueOf(st.nextToken()));
			}
			return result;
		}

		@Override
		public String toDatabase(List<Integer> format) {
			StringBuilder builder = new StringBuilder();
			String sep = "";
			for (Integer v : format) {
				builder.append(sep).append(String.valueOf(v));
				sep = this.SEPARATOR;
			}

			return builder.toString();
		}
	}
}
