/*
 * Maps a nested field to the mapping of a single element. MappingRegistry.collectColumns follows
 * into that element, and ObjectMapping sets itself as owner when the element is an OwnedMapping.
 */
package com.app.entity.persistence.mapping;

import com.store.entity.DynamicType;

public class ElementMapping extends AbstractFieldMapping<DynamicType.NestedField> {

	private final FieldMapping element;

	public ElementMapping(DynamicType.NestedField nestedField, FieldMapping element) {
		super(nestedField);
		this.element = element;
	}

	/**
	 * @return the mapping of an individual element
	 */
	public FieldMapping getElement() {
		return element;
	}

	@Override
	public String toString() {
		return getProperty() + ".element=" + element;
	}
}
