/*
 * Describes how an entity type is stored: its type, its field mappings, and an action applied to a
 * read operation with this mapping. NO_OP leaves the read unchanged.
 */
package com.app.entity.persistence.mapping;

import com.store.entity.DynamicType;
import com.framework.entity.persistence.PersistenceMapper;

public interface EntityMapping {
	interface MappingAction {
		MappingAction NO_OP = new MappingAction() {
			@Override
			public void apply(PersistenceMapper.ReadOperation read, EntityMapping mapping) {}
		};
		void apply(PersistenceMapper.ReadOperation read, EntityMapping mapping);
	}

	DynamicType getEntityType();
	FieldMapping[] getFieldMappings();
	MappingAction getAction();
}
