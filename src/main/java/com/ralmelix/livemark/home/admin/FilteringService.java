/*
 * Stores each user's filter settings as columns in the "filtering" table. New settings take their
 * filter mode from the security settings that the quota service holds. Those security settings are
 * fetched lazily and kept in cachedQuota between calls. Category flags are stored as one text
 * column through the nested converter, which writes a list of booleans as comma-separated 0s and
 * 1s.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.admin.net.SecuritySettings;
import com.app.service.category.Category;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;
import com.app.entity.persistence.mapping.ValueConverter;
import com.b.store.h2.DataStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class FilteringService extends UserScopedService<FilterSettings> {

	public static final String FILTERING_NAME = "filtering";

	/**
	 * Starts as empty SecuritySettings and is replaced only when a lookup returns a match, so a
	 * failed lookup keeps the last good value.
	 */
	private SecuritySettings cachedQuota = new SecuritySettings();
	private TimeQuotaService quotaService;

	@Override
	protected Class<? extends Entity> entityClass() {
		return FilterSettings.class;
	}

	@Override
	public void addLoaders(DynamicType type, Set<FieldMapping> columns) {
		final PersistenceMapper persistenceMapper = getEntityStore();
		final DataStore.Table table = getSchema().getOrCreateTable(FILTERING_NAME);
		super.addTableLoaders(columns, table);

		// The login column from addTableLoaders is already in the set. Category flags are mapped
		// with the bounds 1 and 2 * Category.count and pass through BooleanListConverter.
		Collections.addAll(columns,
				persistenceMapper.mapField(FilterSettings.FILTER_MODE, table),
				persistenceMapper.mapFieldRange(FilterSettings.CATEGORY_FLAGS, table,
						1, 2 * Category.count, false, new BooleanListConverter()),
				persistenceMapper.mapField(FilterSettings.UNPROTECTION_DURATION, table),
				persistenceMapper.mapField(FilterSettings.TIME_QUOTA_ENABLED, table),
				persistenceMapper.mapField(FilterSettings.SECURE, table)
		);
	}

	public FilterSettings.FilterMode getFilterSettings() {
		// A null result leaves cachedQuota as it was, so the mode returned is the one from the
		// last successful lookup.
		final SecuritySettings fresh = getQuotaService().findMatching(cachedQuota);
		if (fresh != null) cachedQuota = fresh;
		return cachedQuota.getSecurityMode();
	}

	@Override
	public FilterSettings createNew() {
		final FilterSettings result = new FilterSettings(UserRegistry.DEFAULT_LOGIN_KEY);
		result.setFilterMode(getFilterSettings());
		return result;
	}

	private TimeQuotaService getQuotaService() {
		if (quotaService == null) {
			// Looks up the GenericService component and casts it, so that component must be a
			// TimeQuotaService or the cast throws ClassCastException.
			quotaService = (TimeQuotaService) requireComponent(GenericService.class);
		}
		return quotaService;
	}

	private static class BooleanListConverter implements ValueConverter<List<Boolean>, String> {

		private String SEPARATOR = ",";
		private static final String TRUE_VALUE = "1";

		@Override
		public List<Boolean> fromDatabase(String input) {
			// StringTokenizer skips empty tokens and any token other than "1" becomes false:
			// "1,,0" gives [true, false], "1,x" gives [true, false], and "" gives an empty list.
			final StringTokenizer tokenizer = new StringTokenizer(input, SEPARATOR);
			final List<Boolean> result = new ArrayList<>();
			while (tokenizer.hasMoreTokens()) {
				result.add(TRUE_VALUE.equals(tokenizer.nextToken()));
			}
			return result;
		}

		@Override
		public String toDatabase(List<Boolean> output) {
			final StringBuilder builder = new StringBuilder();
			// The separator goes before every element except the first, so [true, false, true]
			// becomes "1,0,1" and an empty list becomes "".
			String sep = "";
			for (Boolean bool : output) {
				builder.append(sep).append(bool ? "1" : "0");
				sep = SEPARATOR;
			}
			return builder.toString();
		}
	}
}
