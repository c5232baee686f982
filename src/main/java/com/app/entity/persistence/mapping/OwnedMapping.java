/*
 * Field mapping whose field is stored through another entity mapping. The entity type and field
 * mappings come from the delegate, and the action is copied from the delegate at construction. The
 * owner is set later by the ObjectMapping that contains this mapping. findFieldMapping ignores its
 * type argument and searches only the delegate's top-level field mappings, by identity.
 */
package com.app.entity.persistence.mapping;

import app.annotation.NonNull;
import com.store.entity.DynamicType;

public class OwnedMapping extends AbstractFieldMapping implements EntityMapping, MappingFactory {

	private final EntityMapping delegate;
	private EntityMapping owner;
	private MappingAction action;

	public OwnedMapping(DynamicType.Field property, @NonNull EntityMapping delegate) {
		super(property);
		this.delegate = delegate;
		// The delegate must be non-null here, because its action is read once at construction.
		this.action = delegate.getAction();
	}

	@Override
	public DynamicType getEntityType() {
		return getDelegate().getEntityType();
	}

	@Override
	public FieldMapping[] getFieldMappings() {
		return getDelegate().getFieldMappings();
	}

	@Override
	public MappingAction getAction() {
		return action;
	}

	/**
	 * @return the mapping of <code>field</code> among this mapping's field mappings, or null
	 */
	@Override
	public FieldMapping findFieldMapping(DynamicType owningEntityType, DynamicType.Field field) {
		for (FieldMapping fieldMapping : getFieldMappings()) {
			if (fieldMapping.getProperty() == field) {
				return fieldMapping;
			}
		}
		return null;
	}

	public EntityMapping getDelegate() {
		return delegate;
	}

	public EntityMapping getOwner() {
		return owner;
	}

	public void setOwner(EntityMapping owner) {
		// With assertions enabled the owner can be set only once.
		assert this.owner == null : "Attempted to re-set ownerMapping of " + this;
		this.owner = owner;
	}

	@Override
	public String toString() {
		return super.toString() + " -> " + getDelegate();
	}
}
