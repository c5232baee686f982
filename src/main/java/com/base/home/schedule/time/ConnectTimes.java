package com.base.home.schedule.time;

import java.util.List;

/**
 * Sums of connect-time lists.
 */
public final class ConnectTimes {

	private ConnectTimes() {
	}

	/**
	 * @return the sum of the values of the list
	 */
	public static long total(List<Integer> connectTimes) {
		long total = 0;
		for (Integer time : connectTimes) {
			total += time;
		}
		return total;
	}
}
