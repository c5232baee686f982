/*
 * Finds the mapping of one field of a root entity type.
 */
package com.app.entity.persistence.mapping;

import com.store.entity.DynamicType;

public interface MappingFactory {
	FieldMapping findFieldMapping(DynamicType rootType, DynamicType.Field field);
}
