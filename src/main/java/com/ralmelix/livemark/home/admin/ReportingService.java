/*
 * Keeps a visit report for each user in the "reportinfos" table of the ActivityDatabase store.
 * Each report holds a list of ReportEntry items. Both entity types are registered together, and
 * addLoaders is called once per type, adding that type's columns to the same table. logVisit
 * appends to the current user's report while holding the report's lock and then saves it; clear
 * empties a given user's report.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.livemark.home.admin.net.ReportingData;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.platform.home.data.db.ActivityDatabase;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;
import com.app.entity.persistence.mapping.ObjectMapping;
import com.b.store.h2.DataStore;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportingService extends UserScopedService<ReportingData> {

	public static final String REPORT_INFOS_NAME = "reportinfos";
	/**
	 * Capacity given to every report created by createNew.
	 */
	public static final int DEFAULT_CAPACITY = 10000;
	/**
	 * Also used as the character limit of an entry's details column.
	 */
	public static final int BUFFER_SIZE = 4096;

	/**
	 * Created on the first addLoaders call and shared by the report and entry mappings.
	 */
	private DataStore.Table table;

	@Override
	protected DataStore getSchema() {
		if (store == null) {
			store = requireComponent(ActivityDatabase.class);
		}
		return store;
	}

	@Override
	protected ReportingData getDefault() {
		// The default entity is put back into the cache each time it is requested.
		cacheEntry(defaultEntity);
		return defaultEntity;
	}

	@Override
	protected Class<? extends Entity> entityClass() {
		return ReportingData.class;
	}

	@Override
	protected void registerEntity() {
		final PersistenceMapper persistenceMapper = getEntityStore();

		// ReportEntry is introspected first into a fresh map, and that map is then passed to the
		// ReportingData introspection.
		Map ourMapping = persistenceMapper.introspectEntityWithType(ReportingData.ReportEntry.class, this, false,
				new HashMap(), ObjectMapping.ADD_MISSING);
		persistenceMapper.introspectEntityWithType(ReportingData.class, this, true, ourMapping, ObjectMapping.ADD_MISSING);
	}

	@Override
	protected boolean isRegistered() {
		// Counts as registered only when both the report mapping and the entry mapping exist.
		return getEntityStore().getClassMappingByType(ReportingData.class) != null &&
				getEntityStore().getClassMappingByType(ReportingData.ReportEntry.class) != null;
	}

	@Override
	public void addLoaders(DynamicType type, Set<FieldMapping> columns) {
		final PersistenceMapper persistenceMapper = getEntityStore();

		if (table == null) {
			table = getSchema().getOrCreateTable(REPORT_INFOS_NAME);
		}
		super.addTableLoaders(columns, table);

		// Entries get an id, a code of up to 6 characters, details of up to BUFFER_SIZE characters
		// and a value. Reports get the maximum entry count and a reference to their entry list.
		if (type == DynamicType.forClass(ReportingData.ReportEntry.class)) {
			Collections.addAll(columns,
					persistenceMapper.mapRestrictedField(ReportingData.ReportEntry.ID, table, true),
					persistenceMapper.mapFieldWithLimit(ReportingData.ReportEntry.CODE, table, 6),
					persistenceMapper.mapFieldWithLimit(ReportingData.ReportEntry.DETAILS, table, BUFFER_SIZE),
					persistenceMapper.mapField(ReportingData.ReportEntry.VALUE, table)
			);
		} else {
			// Checked only when assertions are enabled. Without them, any other type falls through
			// to the report columns.
			assert type == DynamicType.forClass(ReportingData.class) : "Unexpected type: " + type;

			Collections.addAll(columns,
					persistenceMapper.mapField(ReportingData.MAX_ENTRIES, table),
					persistenceMapper.mapReference(ReportingData.ENTRIES, table)
			);
		}
	}

	@Override
	protected boolean includeDefault() {
		// addTableLoaders passes this flag when mapping the login column, so reports use false
		// where the base uses true.
		return false;
	}

	/**
	 * Appends the visit to the report of the current user and saves the report. The proxy may judge
	 * a page twice (its request, then its body): the page stays one visit, with the last decision.
	 */
	public void logVisit(URL url, boolean blocked) {
		final ReportingData report = getCurrentData();
		if (report != null) {
			synchronized (report) {
				final List<ReportingData.ReportEntry> entries = report.getValue(ReportingData.ENTRIES);
				// Only the last entry is compared. Visiting A, B, A keeps three entries, while A
				// followed by A keeps one entry carrying the latest blocked flag.
				if (!entries.isEmpty() && url.toString().equals(entries.get(entries.size() - 1).getUrl())) {
					entries.remove(entries.size() - 1);
				}
				report.addEntry(url.toString(), blocked, System.currentTimeMillis());
			}
			// Saving runs after the lock on the report is released.
			saveEntity(report);
		}
	}

	/**
	 * Empties the report of the user and saves it.
	 */
	public void clear(UserAccount user) {
		// A null user falls back to the current user in dataFor.
		final ReportingData report = dataFor(user);
		report.clearEntries();
		saveEntity(report);
	}

	@Override
	public ReportingData createNew() {
		// Created under the default login key with a capacity of DEFAULT_CAPACITY entries.
		return new ReportingData(UserRegistry.DEFAULT_LOGIN_KEY, DEFAULT_CAPACITY);
	}
}
