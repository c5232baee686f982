/*
 * Keeps the in-memory column list of one table in a DataStore and prepares rows for insertion,
 * while subclasses carry out the SQL work such as insertRow(ColumnMap) and createTable. Every
 * column reaches the list through mergeColumn, which keeps at most one column per column name and
 * table name. Column names pass through the store's formatColumnName both when a column is created
 * and when one is looked up, so both sides use the same spelling. Tables are equal by name and
 * store, and their columns are equal by column name and owning table name.
 */
package com.b.store.h2;

import com.b.store.h2.DataStore.ColumnValue;
import com.b.store.h2.DataStore.Table;

import app.annotation.NonNull;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class BaseTable implements Table {

    /**
     * The fields are set before merging, and the column list is already built by its field
     * initializer. Each given column goes through mergeColumn, so a later equal column is dropped
     * unless it is a ROWID column, which replaces the earlier one.
     */
    protected BaseTable(DataStore database, String name, Set<Column> columns) {
        this.database = database;
        this.name = name;
        for (Column column : columns) {
            mergeColumn(column);
        }
    }

    @Override
    public Column mergeColumn(Column with) {
        // The check runs only with assertions enabled, and the message, which calls toString, is
        // built only when it fails.
        assert with.getTable() == null || with.getTable() == this : "Should not add to " + this
                + " a column " + with.getColumnName() + " that is already part of " + with.getTable();
        int i = columns.indexOf(with);
        Column result;
        if (i >= 0) {
            Column old = columns.get(i);
            // a ROWID column replaces the existing one
            if (with.getType() == Types.ROWID) {
                // The replacement is appended later by the add below, so it moves to the end of
                // the column order.
                columns.remove(i);
                result = with;
            } else {
                // Clearing the argument skips the add below, so the existing column is kept and
                // returned.
                with = null;
                result = old;
            }
        } else {
            result = with;
        }
        if (with != null) {
            columns.add(with);
        }
        return result;
    }


    @Override
    public Collection<Table.Column> getColumns() {
        // Returns the live list, so changes made by callers change this table's columns.
        return columns;
    }


    private final List<Table.Column> columns = new ArrayList<Table.Column>();

    private String name;

    private DataStore database;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataStore getDatabase() {
        return database;
    }

    @Override
    public Table.Column addColumn(String name, int type, Object value, int size, boolean nullable) {
        // When an equal non-ROWID column already exists, the existing column is returned and the
        // given type, size, default and nullability are dropped.
        return mergeColumn(createColumn(name, type, value, size, nullable));
    }

    @Override
    public Table.Column createColumn(String name, int type, Object value, int size, boolean nullable) {
        // ColumnImpl is an inner class, so the new column already reports this table as its table
        // before it is merged.
        return new ColumnImpl(database.formatColumnName(name), type, value, size, nullable);
    }

    @Override
    public Column findColumn(@NonNull String name) {
        for (Table.Column column : columns) {
            // The search name is formatted on each pass and compared case-sensitively. The first
            // match wins, and the method returns null when nothing matches.
            if (column.getColumnName().equals(database.formatColumnName(name))) {
                return column;
            }
        }
        return null;
    }

    /**
     * Inserts one row to the table.
     * When the parameters are a single column value, the columns left without a value take that value
     * if their name matches, or else their default value.
     */
    protected int insertRow(@NonNull final Table.ColumnMap vals, SqlDatabase.Filter parameters)
            throws DataStore.DatabaseException {
        // Checked before fillValues runs, so the caller must already supply at least one entry.
        assert !vals.isEmpty() : "Should have at least one column->value to insert";

        Collection<Column> list = getColumns();

        // Copies into vals the parameter values whose columns belong to this very table instance.
        DataStore.fillValues(parameters, vals, this);

        for (Column column : list) {
            Object value = vals.get(column);

            // ROWID columns are never filled here, and defaults are applied only when the filter
            // is a single ColumnValue. With any other filter, missing columns stay absent from
            // vals.
            if (column.getType() != Types.ROWID && value == null &&
                    parameters instanceof ColumnValue) {
                ColumnValue vc = (ColumnValue) parameters;
                String columnName = vc.getColumn().getColumnName();
                // Matches by name ignoring case, unlike findColumn. Example: a filter "id"=5 with
                // a table column "ID" that has no value puts ID=5 into vals.
                if (column.getColumnName().equalsIgnoreCase(columnName)) {
                    vals.put(column, vc.getValue());
                } else {
                    Object o = column.getValue();
                    // A column already mapped to null keeps the null, and only a column missing
                    // from vals gets its default.
                    if (!vals.containsKey(column)) {
                        vals.put(column, o);
                    }
                }
            }
        }

        // Hands over to the subclass's insertRow(ColumnMap), which performs the insert and returns
        // its count.
        return insertRow(vals);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseTable baseTable = (BaseTable) o;
        // Columns are not compared, so two instances with the same name in an equal store are
        // equal whatever their columns. hashCode uses the same two fields.
        if (!name.equals(baseTable.name)) return false;
        if (!database.equals(baseTable.database)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + database.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return getName() + " { " + getColumns() + " }";
    }

    /**
     * Column bound to its enclosing table, and it is also its own Columned through getColumn.
     */
    public class ColumnImpl implements Table.Column, Columned {

        /**
         * Columns built with this constructor are not nullable.
         */
        public ColumnImpl(String columnName, int type, Object value, int size) {
            this(columnName, type, value, size, false);
        }

        public ColumnImpl(String columnName, int type, Object value, int size, boolean nullable) {
            this.columnName = columnName;
            this.type = type;
            this.value = value;
            this.size = size;
            this.nullable = nullable;
        }

        private String columnName;
        private int type, size;
        private boolean nullable;
        private Object value;

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int getSize() {
            return size;
        }

        @Override
        public Table getTable() {
            return BaseTable.this;
        }

        @Override
        public boolean isNullable() {
            return nullable;
        }

        @Override
        public Column getColumn() {
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ColumnImpl column = (ColumnImpl) o;
            // Type, size and default are ignored, and the table is compared by name only, so
            // same-named columns of same-named tables in different stores are equal.
            if (!columnName.equals(column.columnName)) {
                return false;
            }
            if (!getTable().getName().equals(column.getTable().getName())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = columnName.hashCode();
            result = 31 * result + getTable().getName().hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Example: table "T", column "ID", type 4, size 10 and no default give "T.ID:
            // 4(10)=null".
            return BaseTable.this.getName() + "." + columnName + ": " + type + "(" + size + ")=" + value;
        }

    }

}
