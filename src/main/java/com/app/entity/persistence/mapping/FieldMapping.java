package com.app.entity.persistence.mapping;

import com.store.entity.DynamicType;

/**
 * Common type of all field mappings: column, owned and element mappings.
 */
public interface FieldMapping<T extends DynamicType.Field> {

	/**
	 * @return the mapped field
	 */
	T getProperty();
}
