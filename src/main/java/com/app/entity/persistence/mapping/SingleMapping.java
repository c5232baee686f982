/*
 * Adds no behavior to OwnedMapping. MappingRegistry.createSingleMapping builds it over the
 * registered mapping of the field's type.
 */
package com.app.entity.persistence.mapping;

import app.annotation.NonNull;
import com.store.entity.DynamicType;

public class SingleMapping extends OwnedMapping {

	public SingleMapping(DynamicType.Field property, @NonNull EntityMapping entityMapping) {
		super(property, entityMapping);
	}
}
