/*
 * Holds a weekly schedule as a grid of day lists, each holding hoursPerDay booleans, together with
 * a version string and nested ConnectionStats under connectTime. Registering the class also reads
 * the default locale's calendar to set static day indexes that all instances share. getDaysInWeek
 * and the DayListDefault producer read those statics to size the grid, and calling
 * initCalendarRange again with another locale changes them for every instance. isEnabled treats
 * the schedule as on when its own use flag is set or when its connection stats report enabled.
 */
package com.ralmelix.livemark.home.admin.net;

import app.annotation.NonNull;
import com.ralmelix.serial.TypeRegistry;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.Field.ValueSource;
import com.store.entity.DynamicType.FieldSet;
import com.store.entity.Entity.Key;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScheduleSettings extends ToggleableEntity<ScheduleSettings> {

	public static final boolean defaultActive = true;

	public static final int hoursPerDay = 17;
	/**
	 * These statics are shared by all instances and rewritten on each initCalendarRange call.
	 */
	private static int minDayIndex, maxDayIndex, firstDayIndex;

	@SuppressWarnings({"unused", "SameParameterValue"})
	public static void register() {
		TypeRegistry.register(22, ScheduleSettings.class);
		initCalendarRange(Locale.getDefault());
	}

	static {
		register();
	}

	public static Calendar initCalendarRange(Locale locale) {
		// Find range of day of the week (can be 1..7 or 0..6).
		Calendar calendar = Calendar.getInstance(locale);
		// Subtracting 1 makes the indexes zero-based: a Gregorian calendar's DAY_OF_WEEK runs
		// 1..7, which gives 0..6 here.
		minDayIndex = calendar.getMinimum(Calendar.DAY_OF_WEEK) - 1;
		maxDayIndex = calendar.getMaximum(Calendar.DAY_OF_WEEK) - 1;
		// Example: a Sunday-first locale gives 1 - 1 = 0, and a Monday-first locale gives 2 - 1 =
		// 1.
		firstDayIndex = calendar.getFirstDayOfWeek() - 1;
		return calendar;
	}

	public int getMinDayIndex() {
		return minDayIndex;
	}

	public int getMaxDayIndex() {
		return maxDayIndex;
	}

	public static int getDaysInWeek() {
		// Example: with indexes 0..6 this is 6 - 0 + 1 = 7.
		return maxDayIndex - minDayIndex + 1;
	}

	public int getFirstDayIndex() {
		return firstDayIndex;
	}

	public static final DayListDefault dayListDefault = new DayListDefault(true);
	/**
	 * Declared with the raw List.class, which is why getDayList needs an unchecked cast.
	 */
	public static final Field<List<List<Boolean>>> dayListField = new Field<List<List<Boolean>>>("dayList", List.class, dayListDefault);
	/**
	 * A version that was never set reads back as "1".
	 */
	public static final Field<String> versionField = new Field<String>("version", String.class, new Field.DefaultValues("1"));

	public static final ValueSource<ConnectionStats> connectTimeFactory = () -> new ConnectionStats(UserRegistry.DEFAULT_LOGIN_KEY);
	/**
	 * The factory gives each schedule a new ConnectionStats under the default login key as its
	 * connectTime default.
	 */
	public static final Field<ConnectionStats> connectTimeField = new Field<ConnectionStats>("connectTime", ConnectionStats.class, connectTimeFactory, false, true);

	public static void getFields(FieldSet fields) {
		fields.add(dayListField);
		fields.add(versionField);
		fields.add(connectTimeField);
	}

	public ConnectionStats getConnectTime() {
		return getValue(connectTimeField);
	}

	public void readFrom(@NonNull ConnectionStats connectionStats) {
		setValue(connectTimeField, connectionStats);
	}

	public String getVersion() {
		return getValue(versionField);
	}

	// Constructors.
	public ScheduleSettings() {
		super();
	}

	public ScheduleSettings(Key key) {
		super(key);
	}

	public ScheduleSettings(UserAccount userAccount, boolean active) {
		super(userAccount);
		setUse(active);
	}

	// Accesors.
	@SuppressWarnings("unchecked")
	public List<List<Boolean>> getDayList() {
		// The cast is unchecked because the field's type token is the raw List.
		return (List<List<Boolean>>)getValue(dayListField);
	}

	public List<List<Boolean>> setDayList(List<List<Boolean>> dayList) {
		return (List<List<Boolean>>)setValue(dayListField, dayList);
	}

	public String setVersion(String version) {
		return setValue(versionField, version);
	}

	//////////////////

	// Class for default schedule look up tables.
	public static class DayListDefault implements ValueSource<List<List<Boolean>>> {

		/** Value to fill in, used to create selection inverted defaults. */
		private boolean fillValue;

		public DayListDefault(boolean fillValue) {
			this.fillValue = fillValue;
		}

		/**
		 * Returns the fill value passed to the constructor.
		 */
		public boolean isNew() {
			return fillValue;
		}

		// Create day lists that span the week with hours times in it.
		@Override
		public List<List<Boolean>> produce() {
			// Example: 7 days times 17 hours gives 119 booleans, and each day gets its own
			// ArrayList so no two days share a list.
			List<List<Boolean>> days = new ArrayList<List<Boolean>>();
			for (int dayIndex = 0;dayIndex < getDaysInWeek();dayIndex++) {
				List<Boolean> hours = new ArrayList<Boolean>();
				for (int hourIndex = 0;hourIndex < ScheduleSettings.hoursPerDay;hourIndex++) {
					hours.add(fillValue);
				}
				days.add(hours);
			}
			return days;
		}
	}

	@Override
	public boolean isEnabled() {
		// isUse is checked first, so getConnectTime is read only when the schedule's own flag is
		// off.
		return isUse() || getConnectTime().isEnabled();
	}

	@Override
	public String toString() {
		return super.toString() + ", " + getConnectTime();
	}
}
