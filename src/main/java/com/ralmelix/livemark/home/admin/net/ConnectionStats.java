package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.serial.TypeRegistry;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.FieldSet;
import com.store.entity.Entity.Key;
import com.store.entity.EntityList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Daily connect-time quota of a user: the limit in minutes for each day of the week (index 0 is
 * Sunday, NO_QUOTA for no limit), the time used on the day named by DATE, and the "use" flag.
 */
public class ConnectionStats extends ToggleableEntity<ConnectionStats> {

	public static void register() {
		TypeRegistry.register(23, ConnectionStats.class);
	}

	static {
		register();
	}

	/** Day of the usage, as in "2024-05-31". */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/** No limit for the day. */
	public static final Integer NO_QUOTA = -1;
	public static final Integer EMPTY_VALUE = NO_QUOTA;

	public static final EntityList<Integer> DEFAULT_CONNECT_TIMES = new EntityList<Integer>(Collections.nCopies(7, NO_QUOTA));

	public static final Field<Long> ELAPSED_TIME = new Field<Long>("elapsedTime", Long.class);
	public static final Field<String> DATE = new Field<String>("date", String.class);
	public static final Field<List<Integer>> CONNECT_TIME_LIST = new Field<List<Integer>>("connectTimeList", List.class,
			() -> new ArrayList<Integer>(DEFAULT_CONNECT_TIMES));

	public static void getFields(FieldSet fields) {
		fields.add(ELAPSED_TIME);
		fields.add(DATE);
		fields.add(CONNECT_TIME_LIST);
	}

	public ConnectionStats() {
		super();
	}

	public ConnectionStats(Key key) {
		super(key);
	}

	public long getElapsedTime() {
		return getValue(ELAPSED_TIME);
	}

	public void setElapsedTime(long elapsed) {
		setValue(ELAPSED_TIME, elapsed);
	}

	public String getDate() {
		return getValue(DATE);
	}

	public void setDate(String date) {
		setValue(DATE, date);
	}

	public List<Integer> getConnectTimeList() {
		return getValue(CONNECT_TIME_LIST);
	}
}
