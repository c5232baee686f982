package com.app.entity.persistence.mapping;

import com.store.entity.DynamicType;
import com.b.store.h2.DataStore;

/**
 * Binds a field to one database column and converts values with the given converter in both
 * directions.
 */
public class ColumnMapping<F extends DynamicType.Field> extends AbstractFieldMapping<F> {

	private final DataStore.Table.Column column;
	/** Converts field values to database values and back */
	private ValueConverter converter;

	public ColumnMapping(F property, DataStore.Table.Column column, ValueConverter converter) {
		super(property);
		this.column = column;
		this.converter = converter;
	}

	/**
	 * @return the underlying database column
	 */
	public DataStore.Table.Column getColumn() {
		return column;
	}

	/**
	 * @return the table the column belongs to
	 */
	public DataStore.Table getTable() {
		// The registry groups collected columns by this table, and createMapping compares it with
		// the parent table by identity.
		return column.getTable();
	}

	@Override
	public String toString() {
		return "Mapping of " + getProperty() + " -> " + column;
	}

	public ValueConverter getConverter() {
		return converter;
	}
}
