/*
 * Entity holding one user's filter settings as five fields with defaults: the filter mode stored
 * as an int code, one flag per category code, the unprotection seconds, the time quota flag and
 * the secure flag. Loading the class registers it under type id 21. Typed accessors convert
 * between the stored values and FilterMode or CategorySet.
 */
package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.serial.TypeRegistry;
import com.app.service.category.Category;
import com.app.service.category.CategorySet;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.FieldSet;
import com.store.entity.Entity.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-user filter settings kept by FilteringService in the "filtering" table: filter mode,
 * blocked categories, unprotection duration (seconds, <= 0 when protected, Integer.MAX_VALUE when
 * off without end), secure (HTTPS) filtering and the time quota flag.
 */
public class FilterSettings extends ToggleableEntity<FilterSettings> {

	public enum FilterMode {
		/**
		 * Code 2 belongs to no mode, so fromValue(2) returns NONE.
		 */
		NONE(0), DYNAMIC(1), WHITE_LIST(3), TOPNET(4);

		private final int value;

		FilterMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unknown values give NONE.
		 */
		public static FilterMode fromValue(int value) {
			for (FilterMode mode : values()) {
				if (mode.value == value) {
					return mode;
				}
			}
			return NONE;
		}
	}

	public static void registerClass() {
		TypeRegistry.register(21, FilterSettings.class);
	}

	static {
		registerClass();
	}

	/**
	 * New settings start in DYNAMIC mode, stored as 1.
	 */
	public static final Field<Integer> FILTER_MODE = new Field<Integer>("filterMode", Integer.class, new Field.DefaultValues<>(FilterMode.DYNAMIC.getValue()));
	/**
	 * Defaults to Category.count flags, all true, so a new entity includes every category.
	 */
	public static final Field<List<Boolean>> CATEGORY_FLAGS = new Field<List<Boolean>>("categoryFlags", List.class, () -> {
		List<Boolean> flags = new ArrayList<>();
		for (int i = 0; i < Category.count; i++) {
			flags.add(true);
		}
		return flags;
	});
	/**
	 * No default is given here, unlike the other fields.
	 */
	public static final Field<Integer> UNPROTECTION_DURATION = new Field<Integer>("unprotectionDuration", Integer.class);
	public static final Field<Boolean> TIME_QUOTA_ENABLED = new Field<Boolean>("timeQuotaEnabled", Boolean.class, new Field.DefaultValues<>(true));
	public static final Field<Boolean> SECURE = new Field<Boolean>("secure", Boolean.class, new Field.DefaultValues<>(true));

	public static void getFields(FieldSet fields) {
		fields.add(FILTER_MODE);
		fields.add(CATEGORY_FLAGS);
		fields.add(UNPROTECTION_DURATION);
		fields.add(TIME_QUOTA_ENABLED);
		fields.add(SECURE);
	}

	public FilterSettings() {
		super();
	}

	public FilterSettings(Key key) {
		super(key);
	}

	public FilterMode getFilterMode() {
		return FilterMode.fromValue(getValue(FILTER_MODE));
	}

	public void setFilterMode(FilterMode mode) {
		setValue(FILTER_MODE, mode.getValue());
	}

	/**
	 * Flag i is the category with code i.
	 */
	public CategorySet getCategories() {
		CategorySet categories = new CategorySet();
		List<Boolean> flags = getValue(CATEGORY_FLAGS);
		// Walks the stored list rather than Category.count, so a list shorter than Category.count
		// yields only its own codes; codes that map to no Category are skipped.
		for (int i = 0; i < flags.size(); i++) {
			Category category = Category.fromCode(i);
			if (flags.get(i) && category != null) {
				categories.add(category);
			}
		}
		return categories;
	}

	public void setCategories(CategorySet categories) {
		List<Boolean> flags = new ArrayList<>();
		// Always writes exactly Category.count flags and replaces the stored list rather than
		// editing it in place.
		for (int i = 0; i < Category.count; i++) {
			flags.add(categories.contains(Category.fromCode(i)));
		}
		setValue(CATEGORY_FLAGS, flags);
	}

	public Integer getUnprotectionDuration() {
		return getValue(UNPROTECTION_DURATION);
	}

	public void setUnprotectionDuration(int seconds) {
		setValue(UNPROTECTION_DURATION, seconds);
	}

	public boolean isTimeQuotaEnabled() {
		return getValue(TIME_QUOTA_ENABLED);
	}

	public boolean isSecure() {
		return getValue(SECURE);
	}

	public void setSecure(boolean secure) {
		setValue(SECURE, secure);
	}

	/**
	 * @return {@code true} while protection is not interrupted
	 */
	public boolean isEnabled() {
		// Zero or a negative value means protected: 0 or -30 give true, 600 gives false, and
		// Integer.MAX_VALUE stays false.
		return getUnprotectionDuration() <= 0;
	}
}
