/*
 * Entity mapping over a fixed array of field mappings. The constructor copies the given set in its
 * iteration order. It then becomes owner of each OwnedMapping, whether given directly or as the
 * element of an ElementMapping. ColumnAdder is an action for read operations: it adds null
 * restrictions to the read's criteria for table columns that no dependency setter and no top-level
 * column mapping covers.
 */
package com.app.entity.persistence.mapping;

import app.annotation.NonNull;
import com.store.entity.DynamicType;
import com.framework.entity.persistence.PersistenceMapper;
import com.b.store.h2.DataStore;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class ObjectMapping implements EntityMapping {
	private final FieldMapping[] fieldMappings;
	private DynamicType entityType;
	private MappingAction action = MappingAction.NO_OP;
	/**
	 * A single shared ColumnAdder; it keeps no state, so one instance serves every mapping.
	 */
	public static final MappingAction ADD_MISSING = new ColumnAdder();

	public static class ColumnAdder implements MappingAction {
		@Override
		public void apply(PersistenceMapper.ReadOperation read, EntityMapping mapping) {
			final Set<DynamicType.ReadSetter> dependencies = read.getDependencies();
			final Collection<DataStore.Table.Column> allColumns = read.getTable().getColumns();
			final DataStore.ValueSource criteria = read.getCriteria();
			for (DataStore.Table.Column column : allColumns) {
				// Columns whose criteria already hold a non-null value are left alone.
				if (criteria.getValue(column) == null) { // the criteria hold no value for this column yet
					boolean alreadySetter = false;
					for (DynamicType.ReadSetter setter : dependencies) {
						// A column counts as covered by a dependency only if it is the same column
						// object as the setter's column.
						if (column == setter.getColumn()) {
							alreadySetter = true;
							break;
						}
					}
					if (!alreadySetter) {
						boolean alreadyMapped = false;
						// Only the top-level ColumnMappings of the given mapping are checked.
						// Columns reached through owned or element mappings do not count as
						// mapped.
						for (FieldMapping map : mapping.getFieldMappings()) {
							if (map instanceof ColumnMapping) {
								if (((ColumnMapping)map).getColumn() == column) {
									alreadyMapped = true;
									break;
								}
							}
						}
						if (!alreadyMapped) {
							// A column that has no value, no setter and no mapping is restricted
							// to null via addRestriction, and the read's criteria are replaced
							// with the result.
							read.setCriteria(PersistenceMapper.addRestriction(criteria, column, null));
						}
					}
				}
			}
		}
	}

	public ObjectMapping(DynamicType entityType, @NonNull Set<FieldMapping> fieldMappings, MappingAction action) {
		this.entityType = entityType;
		// An array sized to the set and filled by toArray keeps the set's iteration order.
		this.fieldMappings = new FieldMapping[fieldMappings.size()];
		fieldMappings.toArray(this.fieldMappings);
		// setOwner asserts that no owner is set yet. With assertions enabled, one OwnedMapping
		// instance cannot be handed to two ObjectMappings.
		for (FieldMapping fieldMapping : fieldMappings) {
			if (fieldMapping instanceof OwnedMapping) {
				((OwnedMapping) fieldMapping).setOwner(this);
			}
			else if (fieldMapping instanceof ElementMapping) {
				FieldMapping element = ((ElementMapping)fieldMapping).getElement();
				if (element instanceof OwnedMapping) {
					((OwnedMapping)element).setOwner(this);
				}
			}
		}
		// The given action overrides the NO_OP initializer, even when the given action is null.
		this.action = action;
	}

	@Override
	public FieldMapping[] getFieldMappings() {
		return fieldMappings;
	}

	@Override
	public MappingAction getAction() {
		return action;
	}

	@Override
	public DynamicType getEntityType() {
		return entityType;
	}

	@Override
	public String toString() {
		return "Mapping of " + entityType.getName() + " {"
				+ (fieldMappings == null? null : Arrays.asList(fieldMappings))
				+ " }";
	}
}
