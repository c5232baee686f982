package com.store.home.schedule.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions of the allowed-hours day lists.
 */
public final class DayListUtils {

	/** Slots of a day: slot 0 is 00:00-07:59, slot k the hour k + 7. */
	public static final int SLOTS_PER_DAY = 17;

	private DayListUtils() {
	}

	/**
	 * Extends day lists of fewer slots, which began at 08:00, to SLOTS_PER_DAY slots: the missing
	 * first slots take the value of the day's first hour.
	 */
	public static List<List<Boolean>> extendHours(List<List<Boolean>> dayLists) {
		List<List<Boolean>> result = new ArrayList<>();
		for (List<Boolean> day : dayLists) {
			List<Boolean> extended = new ArrayList<>(day);
			Boolean first = day.isEmpty() ? Boolean.TRUE : day.get(0);
			while (extended.size() < SLOTS_PER_DAY) {
				extended.add(0, first);
			}
			result.add(extended);
		}
		return result;
	}
}
