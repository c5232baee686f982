/*
 * Keeps a per-key list of app entries in one nested entity-list field; each entry holds a path,
 * display name, icon, group and a schedule of its own. Static blocks register the settings class,
 * the entry class and the entry's schedule and slot classes with TypeRegistry under fixed codes
 * when the classes load. addBlockApp builds an entry under the owner's key, and addEntry turns
 * away a key already in the list, appends the entry and marks the list field dirty. withKey
 * removes an entry and likewise marks the field dirty. BlockAppSchedule and BlockAppSlot extend
 * the general schedule and connection-stats types and add the entry's path field to their field
 * sets.
 */
package com.ralmelix.livemark.home.admin.net;

import app.annotation.NonNull;
import com.ralmelix.serial.TypeRegistry;
import com.ralmelix.livemark.home.admin.UserRegistry;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.Field.ValueSource;
import com.store.entity.DynamicType.FieldSet;
import com.store.entity.DynamicType.NestedField;
import com.store.entity.Entity.Key;
import com.store.entity.EntityList;
import java.util.List;

public class BlockAppsSettings extends ToggleableEntity<BlockAppsSettings> {

	@SuppressWarnings("unused")
	public static void register() {
		TypeRegistry.register(25, BlockAppsSettings.class);
		// Calling BlockAppEntry.register here gives codes 31, 34 and 35 to the entry, schedule and
		// slot types as soon as the settings class loads, before BlockAppEntry's own static block
		// has run.
		BlockAppEntry.register();
	}

	static {
		register();
	}

	public static final int allowMode = 0, blockMode = 0x01;

	/**
	 * Entries made by this factory carry the default login key, not the owning settings' key.
	 */
	public static final ValueSource<BlockAppEntry> entryFactory = () -> new BlockAppEntry(UserRegistry.DEFAULT_LOGIN_KEY);
	public static final ValueSource<EntityList<BlockAppEntry>> entryListFactory = () -> new EntityList<>();
	/**
	 * The list's value source is entryListFactory, so the field's default is a new empty
	 * EntityList, and each nested element is built through entryFactory as a BlockAppEntry.
	 */
	public static final NestedField<EntityList<BlockAppEntry>> blockAppsKeysField = NestedField.of("blockAppsKeys", entryListFactory, BlockAppEntry.class, entryFactory, EntityList.class);

	public static void getFields(FieldSet fields) {
		fields.add(blockAppsKeysField);
	}

	// Constructors.
	public BlockAppsSettings() {
		super();
	}

	public BlockAppsSettings(Key key) {
		super(key);
	}

	// Accessors.
	@NonNull
	public EntityList<BlockAppEntry> getBlockApps() {
		return getValue(blockAppsKeysField);
	}

	public EntityList<BlockAppEntry> setBlockApps(@NonNull EntityList<BlockAppEntry> blockAppsKeys) {
		return setValue(blockAppsKeysField, blockAppsKeys);
	}

	/**
	 * Returns the new entry, or null when addEntry rejects it, so callers must check for null; the
	 * entry is keyed with this settings object's own key.
	 */
	public BlockAppEntry addBlockApp(@NonNull String path, String displayname, String grouppath) {
		BlockAppEntry entry = new BlockAppEntry(getKey());
		entry.setDisplayName(displayname);
		entry.setPath(path);
		entry.setGroup(grouppath);

		if (addEntry(entry)) {
			return entry;
		} else {
			return null;
		}
	}

	/**
	 * Synchronized so the hasKey check and the add happen under one lock, and two concurrent adds
	 * cannot both pass the duplicate check.
	 */
	private synchronized boolean addEntry(BlockAppEntry entry) {
		// The entry's key must contain every part of this settings key; this is checked only when
		// assertions are enabled.
		assert entry.getKey().containsAll(getKey()) : "collection and entry should share a common key";
		EntityList<BlockAppEntry> blockAppsKeys = getBlockApps();
		// Duplicate rule: an entry whose key is already in the list is refused before any change
		// is made, and succeeded stays false.
		boolean succeeded = blockAppsKeys.hasKey(entry.getKey()) == false;
		if (succeeded) {
			succeeded = blockAppsKeys.add(entry);
			if (succeeded) {
				// The field is marked dirty only when the list actually changed.
				getFieldStates().markDirty(blockAppsKeysField);
			}
		}
		return succeeded;
	}

	public boolean withKey(BlockAppEntry entry) {
		// The outcome depends on the list's remove; when the entry is absent this returns false
		// and the dirty state is left alone.
		boolean succeeded = getBlockApps().remove(entry);
		if (succeeded) {
			getFieldStates().markDirty(blockAppsKeysField);
		}
		return succeeded;
	}

	@Override
	public synchronized BlockAppsSettings copy() {
		return super.copy();
	}

	//////////////////////////

	public static class BlockAppEntry extends ProfileEntity<BlockAppEntry> {
		/**
		 * Each call produces a fresh BlockAppSchedule, so entries never share one schedule object
		 * as their default.
		 */
		public static final ValueSource<BlockAppSchedule> timesFactory = () -> new BlockAppSchedule();

		static {
			register();
		}

		public static final Field<Long> repIndexField = new Field<Long>("repindex", Long.class);
		public static final Field<String> pathField = new Field<String>("path", String.class, true);
		public static final Field<String> iconField = new Field<String>("iconstr", String.class, false);
		public static final Field<String> displayNameField = new Field<String>("displayname", String.class, false);
		public static final Field<String> groupField = new Field<String>("group", String.class, false);
		public static final Field<BlockAppSchedule> timesField = new Field<BlockAppSchedule>("times", BlockAppSchedule.class, timesFactory, false, true);

		@SuppressWarnings("unused")
		public static void register() {
			TypeRegistry.register(31, BlockAppEntry.class);
			TypeRegistry.register(34, BlockAppSchedule.class);
			TypeRegistry.register(35, BlockAppSlot.class);
		}

		public static void getFields(FieldSet fields) {
			fields.add(pathField);
			fields.add(timesField);
			fields.add(displayNameField);
			fields.add(iconField);
			fields.add(groupField);
		}

		// Constructors.
		public BlockAppEntry() {
			super();
		}

		public BlockAppEntry(Key key) {
			super(key);
		}

		// Accesors.
		public String getPath() {
			return getValue(pathField);
		}

		public void setPath(@NonNull String path) {
			setValue(pathField, path);
		}

		public String getDisplayName() {
			return getValue(displayNameField);
		}

		public void setDisplayName(String displayname) {
			setValue(displayNameField, displayname);
		}

		public String getIcon() {
			return getValue(iconField);
		}

		public void setIcon(String iconstr) {
			setValue(iconField, iconstr);
		}

		/**
		 * The value is returned as the ScheduleSettings base type; cast it to BlockAppSchedule to
		 * use its own fields.
		 */
		public ScheduleSettings getTimes() {
			return getValue(timesField);
		}

		public void setTimes(BlockAppSchedule schedule) {
			setValue(timesField, schedule);
		}

		public String getGroup() {
			return getValue(groupField);
		}

		public void setGroup(String group) {
			setValue(groupField, group);
		}

		public static class BlockAppSchedule extends ScheduleSettings {
			public static final ValueSource<BlockAppSlot> slotFactory = () -> new BlockAppSlot(UserRegistry.DEFAULT_LOGIN_KEY);
			/**
			 * This field is named connectTime, the same name as ScheduleSettings.connectTimeField,
			 * which the base getFields adds just before this one.
			 */
			public static final Field<BlockAppSlot> scheduleSlotField = new Field<BlockAppSlot>("connectTime", BlockAppSlot.class, slotFactory, false, true);

			/**
			 * Built with false, so a new app schedule's default day grid has every hour set to
			 * false, the opposite of the base default of true.
			 */
			public static final DayListDefault scheduleDefaultDayList = new ScheduleSettings.DayListDefault(false);
			public static final Field<List<List<Boolean>>> scheduleDayListField = new Field<List<List<Boolean>>>("dayList", List.class, scheduleDefaultDayList);

			// Constructors.
			public BlockAppSchedule() {
				super();
			}

			public BlockAppSchedule(Key key) {
				super(key);
			}

			public static void getFields(FieldSet fields) {
				// Base fields are added first, then this class's dayList and connectTime fields
				// with the same names.
				ScheduleSettings.getFields(fields);

				fields.add(scheduleDayListField);
				fields.add(scheduleSlotField);

				// The outer entry's path field also becomes part of the schedule's field set.
				fields.add(pathField);
			}
		}

		public static class BlockAppSlot extends ConnectionStats {
			// Constructors.
			public BlockAppSlot() {
				super();
			}

			public BlockAppSlot(Key key) {
				super(key);
			}

			public static void getFields(FieldSet fields) {
				ConnectionStats.getFields(fields);

				// The slot's field set is the ConnectionStats fields plus the entry's path field.
				fields.add(BlockAppEntry.pathField);
			}
		}
	}
}
