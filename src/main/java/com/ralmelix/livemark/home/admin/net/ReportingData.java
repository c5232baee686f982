package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.serial.TypeRegistry;
import com.ralmelix.livemark.home.admin.ReportingService;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.FieldSet;
import com.store.entity.DynamicType.NestedField;
import com.store.entity.Entity.Key;
import com.store.entity.EntityList;

import java.util.Collection;
import java.util.Date;

/**
 * Visit report of a user: the pages visited through the proxy, each blocked or allowed, up to
 * MAX_ENTRIES entries (the oldest go first).
 */
public class ReportingData extends ProfileEntity<ReportingData> {

	public static void initialize() {
		TypeRegistry.register(24, ReportingData.class);
		TypeRegistry.register(28, ReportEntry.class);
	}

	static {
		initialize();
	}

	// The entries' rows in the report's table hold no maxEntries: read back, they give the capacity.
	public static final Field<Integer> MAX_ENTRIES = new Field<Integer>("maxEntries", Integer.class,
			() -> ReportingService.DEFAULT_CAPACITY);
	public static final NestedField<EntityList<ReportEntry>> ENTRIES = NestedField.of("entries", EntityList::new,
			ReportEntry.class, () -> new ReportEntry(UserRegistry.DEFAULT_LOGIN_KEY), EntityList.class);

	public static void getFields(FieldSet fields) {
		fields.add(MAX_ENTRIES);
		fields.add(ENTRIES);
	}

	public ReportingData() {
		super();
	}

	public ReportingData(Key key, int maxEntries) {
		super(key);
		setValue(MAX_ENTRIES, maxEntries);
	}

	public Collection<ReportEntry> getEntries() {
		return getValue(ENTRIES);
	}

	/**
	 * Appends the visit and drops the oldest entries beyond MAX_ENTRIES.
	 */
	public synchronized void addEntry(String url, boolean blocked, long date) {
		EntityList<ReportEntry> entries = getValue(ENTRIES);
		entries.add(new ReportEntry(getKey(), url, blocked, date));
		while (entries.size() > getValue(MAX_ENTRIES)) {
			entries.remove(0);
		}
		getFieldStates().markDirty(ENTRIES);
	}

	public synchronized void clearEntries() {
		getValue(ENTRIES).clear();
		getFieldStates().markDirty(ENTRIES);
	}

	/**
	 * One visit: DETAILS is the URL, CODE "1" when blocked and "0" when allowed, VALUE the time in
	 * milliseconds.
	 */
	public static class ReportEntry extends ProfileEntity<ReportEntry> {

		public static final Field<Long> ID = new Field<Long>("id", Long.class);
		public static final Field<String> CODE = new Field<String>("code", String.class);
		public static final Field<String> DETAILS = new Field<String>("details", String.class);
		public static final Field<Long> VALUE = new Field<Long>("value", Long.class, true);

		private static final String BLOCKED = "1";

		public static void getFields(FieldSet fields) {
			fields.add(ID);
			fields.add(CODE);
			fields.add(DETAILS);
			fields.add(VALUE);
		}

		public ReportEntry() {
			super();
		}

		public ReportEntry(Key key) {
			super(key);
		}

		public ReportEntry(Key profileKey, String url, boolean blocked, long date) {
			this(withDate(profileKey, date));
			setValue(CODE, blocked ? BLOCKED : "0");
			setValue(DETAILS, url);
		}

		private static Key withDate(Key profileKey, long date) {
			Key key = new Key();
			key.addAll(profileKey);
			key.add(date);
			return key;
		}

		public Date getDate() {
			return new Date(getValue(VALUE));
		}

		public boolean isBlocked() {
			return BLOCKED.equals(getValue(CODE));
		}

		public String getUrl() {
			return getValue(DETAILS);
		}
	}
}
