/*
 * Keeps one entity mapping per DynamicType in a HashMap and builds field mappings from them.
 * findFieldMapping and findProperty search a registered type's top-level field mappings, by field
 * identity and by column name. createMapping wraps a registered type's mapping in an OwnedMapping
 * and copies its columns into the parent table when they sit elsewhere. collectColumns walks a
 * mapping tree to group its columns by table. A type must be registered with putMapping before
 * these lookups, which assert that its mapping exists.
 */
package com.app.entity.persistence.mapping;

import app.annotation.NonNull;
import com.store.entity.DynamicType;
import com.b.store.h2.DataStore;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * NOT thread-safe.
 */
public class MappingRegistry {

	public static final int NEW_STATE = -1;
	public static final int DELETED_STATE = -8;

	private final Map<DynamicType, EntityMapping> mappings = new HashMap<DynamicType, EntityMapping>();
	
	/**
	 * Replaces any mapping already held for the type and returns it, or null if there was none.
	 */
	public EntityMapping putMapping(DynamicType entityType, EntityMapping entityMapping) {
		return mappings.put(entityType, entityMapping);
	}

	public EntityMapping getMapping(DynamicType entityType) {
		return mappings.get(entityType);
	}

	/**
	 * Traverses the specified mapping hierarchy
	 * and collects the mapped columns grouped by their tables.
	 *
	 * @param columns collects all relevant column together with their tables
	 * @param rootMapping will be traversed
	 */
	public static void collectColumns(Map<DataStore.Table, Set<DataStore.Table.Column>> columns, FieldMapping rootMapping) {
		// Recursion bottoms out at ColumnMapping leaves. An OwnedMapping recurses into each of its
		// field mappings, and an ElementMapping recurses into its one element.
		if (rootMapping instanceof ColumnMapping) {
			ColumnMapping columnMapping = (ColumnMapping)rootMapping;
			DataStore.Table table = columnMapping.getTable();
			Set<DataStore.Table.Column> tableColumns = columns.get(table);
			// The first column seen for a table creates a LinkedHashSet. This keeps columns in
			// first-seen order and collapses a column met twice into one entry.
			if (tableColumns == null) {
				tableColumns = new LinkedHashSet<DataStore.Table.Column>();
				// The table was just found absent, so the put cannot replace an existing set.
				Set<DataStore.Table.Column> prev = columns.put(table, tableColumns);
				assert prev == null : "Should not have overwritten existing columns " +
						prev + " for table " + table;
			}
			DataStore.Table.Column column = columnMapping.getColumn();
			tableColumns.add(column);
		}
		else if (rootMapping instanceof OwnedMapping) {
			OwnedMapping mapping = (OwnedMapping)rootMapping;
			for (FieldMapping fieldMapping : mapping.getFieldMappings()) {
				collectColumns(columns, fieldMapping);
			}
		}
		else if (rootMapping instanceof ElementMapping) {
			ElementMapping elements = (ElementMapping)rootMapping;
			collectColumns(columns, elements.getElement());
		}
		else {
			// Any other mapping type is reported only when assertions are enabled; otherwise it
			// adds no columns.
			assert false : "Unsupported field mapping type: " +
					rootMapping.getClass().getName();
		}
	}

	/** @return a mapping for the field <code>property</code> of an entity with the type <code>rootType</code> */
	public FieldMapping findFieldMapping(@NonNull DynamicType rootType, DynamicType.Field property) {
		// If the type is unregistered and assertions are off, declared is null and the loop below
		// throws NullPointerException.
		EntityMapping declared = getMapping(rootType);
		assert declared != null : "Cannot read a " + rootType.getJavaType() + " without a mapping of it in the database. "
				+ "Has registerPersistentType(DynamicType(" + rootType.getJavaType() + "), mapping) been called?";
		for (FieldMapping fieldMapping : declared.getFieldMappings()) {
			// The match is by identity, so the caller must pass the same Field instance the
			// mapping holds. Mappings nested inside OwnedMapping or ElementMapping are not
			// searched.
			if (fieldMapping.getProperty() == property) {
				return fieldMapping;
			}
		}
		return null;
	}

	public DynamicType.Field findProperty(DynamicType rootType, DataStore.Table.Column column) {
		EntityMapping parentMapping = getMapping(rootType);
		assert parentMapping != null : "Should have found a mapping for " + rootType.getJavaType() +
				". Has registerPersistentType(DynamicType(" + rootType.getJavaType() + "), mapping) been called?";
		for (FieldMapping fieldMapping : parentMapping.getFieldMappings()) {
			// Only ColumnMappings can match. They match by column name, not column identity, so a
			// same-named column from another table also matches.
			if (fieldMapping instanceof ColumnMapping) {
				String columnName = ((ColumnMapping)fieldMapping).getColumn().getColumnName();
				if (columnName.equals(column.getColumnName())) {
					return ((ColumnMapping)fieldMapping).getProperty();
				}
			}
		}
		return null;
	}

	public OwnedMapping createSingleMapping(DynamicType.Field property) {
		// The field's type must be registered. Otherwise the null mapping reaches the OwnedMapping
		// constructor, which calls getAction on it.
		return new SingleMapping(property, getMapping(DynamicType.forClass(property.getType())));
	}

	public OwnedMapping createMapping(@NonNull DynamicType.Field fieldProperty, DataStore.Table parentTable) {
		DynamicType elementType = DynamicType.forClass(fieldProperty.getType());
		EntityMapping mapping = getMapping(elementType);
		assert mapping != null: "Could not find mapping of " + fieldProperty.getType() + ", which is the type of " + fieldProperty;
		FieldMapping[] mappings = mapping.getFieldMappings();
		// The element type's first field mapping is assumed to be a ColumnMapping whose table
		// holds the whole element. An empty mapping array throws ArrayIndexOutOfBoundsException
		// here.
		DataStore.Table elementTable = ((ColumnMapping)mappings[0]).getTable();
		// Tables are compared by identity. When the element lives in a different table, its
		// columns are recreated in parentTable and the mapping is rebuilt over those copies.
		if (parentTable != elementTable) {
			mapping = rebuildMapping(parentTable, mappings, elementType);
		}
		return new OwnedMapping(fieldProperty, mapping);
	}

	private EntityMapping rebuildMapping(DataStore.Table parentTable, FieldMapping[] mappings, DynamicType elementType) {
		// Insertion order follows the original field order. Every sub-mapping must be a
		// ColumnMapping, or the cast below throws ClassCastException.
		Set<FieldMapping> newMappings = new LinkedHashSet<FieldMapping>(mappings.length);
		for (FieldMapping subMapping : mappings) {
			ColumnMapping colMap = (ColumnMapping)subMapping;
			DataStore.Table.Column column = colMap.getColumn();
			// Each copy keeps the original name, type, value, size and nullability, and its
			// mapping reuses the original converter.
			DataStore.Table.Column copy = parentTable
					.createColumn(column.getColumnName(), column.getType(), column.getValue(), column.getSize(), column.isNullable());
			newMappings.add(new ColumnMapping(subMapping.getProperty(), copy, colMap.getConverter()));
		}
		EntityMapping mapping;
		// The rebuilt mapping always gets NO_OP, whatever action the registered mapping had.
		mapping = new ObjectMapping(elementType, newMappings, EntityMapping.MappingAction.NO_OP);
		return mapping;
	}

	/**
	 * Returns the removed mapping, or null if the type had none.
	 */
	public EntityMapping removeMapping(DynamicType entityType) {
		return mappings.remove(entityType);
	}

	@Override
	public String toString() {
		return mappings.toString();
	}

}
