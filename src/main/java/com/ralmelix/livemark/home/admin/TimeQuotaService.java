/*
 * Adds security-settings columns to the same "service" table that holds the ProductInfo columns,
 * so one table carries both. FilteringService reads the security mode through this service.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.livemark.home.admin.net.SecuritySettings;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;
import java.util.Collections;
import java.util.Set;

public class TimeQuotaService extends GenericService<SecuritySettings> {

	@Override
	protected Class<? extends Entity> entityClass() {
		return SecuritySettings.class;
	}

	@Override
	public SecuritySettings createNew() {
		// Overrides the base createNew, which builds a plain ProductInfo.
		return new SecuritySettings();
	}

	@Override
	public void addLoaders(DynamicType type, Set<FieldMapping> columns) {
		final PersistenceMapper persistenceMapper = getEntityStore();
		// This call has to come first because it fills serviceInfo. Without it, the mappings below
		// would receive a null or stale table.
		super.addLoaders(type, columns);
		// Question, password and answer are each limited to 255 characters.
		Collections.addAll(columns,
				persistenceMapper.mapField(SecuritySettings.updateModeField, serviceInfo),
				persistenceMapper.mapFieldWithLimit(SecuritySettings.questionField, serviceInfo, 255),
				persistenceMapper.mapFieldWithLimit(SecuritySettings.passwordField, serviceInfo, 255),
				persistenceMapper.mapFieldWithLimit(SecuritySettings.answerField, serviceInfo, 255),
				persistenceMapper.mapField(SecuritySettings.updateCheckDateField, serviceInfo),
				persistenceMapper.mapField(SecuritySettings.updateCheckStatusField, serviceInfo),
				persistenceMapper.mapField(SecuritySettings.securityModeField, serviceInfo)
		);
	}
}
