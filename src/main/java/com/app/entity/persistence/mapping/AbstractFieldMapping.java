/*
 * Base class for field mappings. It holds the field given at construction and bases equality, hash
 * code and text on that field, so two mappings of the same concrete class over equal fields are
 * equal.
 */
package com.app.entity.persistence.mapping;

import app.annotation.NonNull;
import com.store.entity.DynamicType;

abstract public class AbstractFieldMapping<F extends DynamicType.Field> implements FieldMapping<F> {

	private final F property;

	protected AbstractFieldMapping(@NonNull F property) {
		this.property = property;
	}

	@Override
	@NonNull
	public F getProperty() {
		return property;
	}

	@Override
	public String toString() {
		return "Mapping of " + property;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AbstractFieldMapping<?> that = (AbstractFieldMapping<?>) o;

		// Only the field is compared. Subclass state such as a column or an element mapping plays
		// no part, so two ColumnMappings of one field to different columns are equal.
		if (!property.equals(that.property)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return property.hashCode();
	}
}
