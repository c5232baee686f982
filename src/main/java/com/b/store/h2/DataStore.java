/*
 * Defines the table, column, value-source and row-cursor types of a relational store, and keeps a
 * cache of its tables by name. Subclasses discover the tables (populateTables), create tables and
 * value sources, and import or export scripts. getTables fills the cache on first use, findTable
 * and registerTable read it, and stop() empties it so the next getTables reads the tables again.
 * Row reading runs through RowIterator, whose nextRow drives the start, end and advance hooks of
 * its subclasses, and TracingRowIterator builds a trace of what was read.
 */
package com.b.store.h2;

import com.ralmelix.exception.ApplicationException;
import com.jalnedor.common.Foundation;
import com.b.component.BaseComponent;

import app.annotation.NonNull;
import app.annotation.Nullable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * F is the value-source type that CompositeValueSource holds and that mergeRows combines.
 */
public abstract class DataStore<F extends DataStore.ValueSource>
        extends BaseComponent {

    public static String DEFAULT_STORE_PACKAGE = "com.garvivel.data.store";

    protected static final Logger log = Foundation.LOG;

    /**
     * The level check lets callers avoid building trace strings when tracing is off.
     */
    public static boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public static void trace(Object message) {
        if (isTraceEnabled()) {
            // String.valueOf turns a null message into "null" and does not throw.
            log.trace(String.valueOf(message));
        }
    }

    /**
     * Returns null when tracing is off, so callers must accept a null description. Otherwise it
     * gives the quoted SQL, its parameter values and the extra trace on an indented new line,
     * prefixed with the runtime class name.
     */
    protected String describeQuery(String sql, Collection<Object> parameterValues, String trace) {
        String traceMessage = null;
        if (isTraceEnabled()) {
            traceMessage = traceMessage("\"" + sql + "\""
                    + " with values " + parameterValues
                    + "\n\t" + trace);
        }
        return traceMessage;
    }

    protected String traceMessage(String message) {
        // Uses the simple name of the runtime subclass, so traces show the concrete store.
        return isTraceEnabled() ? getClass().getSimpleName() + ": " + message : null;
    }

    /**
     * fillValues asks a source for its column list and then for each column's value, so the two
     * methods must agree.
     */
    public interface ValueSource {

        Object getValue(Table.Column column);

        List<Table.Column> getColumnList();
    }

    /**
     * Value source reading from a first source and falling back to a second one.
     */
    public class CompositeValueSource {

        protected F first;
        protected F second;

        public CompositeValueSource(F first, F second) {
            this.first = first;
            this.second = second;
        }

        /**
         * The first source wins unless it returns null, so a null in the first can never mask a
         * value in the second.
         */
        public Object getValue(Table.Column column) {
            Object result = first.getValue(column);
            if (result == null) {
                result = second.getValue(column);
            }
            return result;
        }

        public List<Table.Column> getColumnList() {
            // Concatenates both lists without removing duplicates, with the first source's columns
            // listed first.
            List<Table.Column> result = new ArrayList<Table.Column>(first.getColumnList());
            result.addAll(second.getColumnList());
            return result;
        }
    }

    /**
     * Wildcard of LIKE patterns.
     */
    static final String LIKE_WILDCARD = "%";

    /**
     * Maps table names to tables.
     */
    public class TableRegistry extends HashMap<String, Table> {

        public void clearAll() {
            clear();
            // Refills the enclosing store's cache. When called on that cache, the clear has just
            // emptied it, so getTables reads every table again.
            getTables();  // repopulate the registry
        }
    }


    /**
     * An empty cache counts as not loaded.
     */
    private final TableRegistry tableCache = new TableRegistry();


    /**
     * Get the current list of tables in the database.
     */
    @NonNull
    protected abstract TableRegistry populateTables(Table table, TableRegistry map);

    @Override
    public boolean stop() {
        // The cache is kept when the base component reports that it did not stop.
        boolean result = super.stop();
        if (result) {
            tableCache.clear();
        }
        return result;
    }

    /*
      Gets a table from this database by name or
      returns null if it doesn't exist.
	 */
    @Nullable
    public Table findTable(String name) {
        // The name is used as given, without formatTableName, and the lookup may trigger the first
        // load of the cache.
        return getTables().get(name);
    }

    /**
     * createTable runs only when no table of that name is cached, but the given instance replaces
     * the cached entry in either case. Example: re-registering "USERS" creates nothing and swaps
     * the cached object.
     */
    public Table registerTable(Table table)
            throws DatabaseException {
        String name = table.getName();
        TableRegistry cache = getTables();
        Table existing = cache.get(name);
        if (existing == null) {
            table.createTable();
        }
        cache.put(table.getName(), table);
        return table;
    }


    /**
     * A store with no tables leaves the cache empty, so each call runs populateTables again. The
     * returned map is the live cache.
     */
    public TableRegistry getTables() {
        if (tableCache.isEmpty()) {
            // we lazily populate registry
            tableCache.putAll(populateTables(null, new TableRegistry()));
        }
        return tableCache;
    }

    public abstract Table createTable(String name, Set<Table.Column> columns);

    public abstract int sqlTypeOf(Class<? extends Object> typeClass);

    public Table getOrCreateTable(String tableName) {
        Table t = findTable(tableName);
        if (t == null) {
            // The fallback table has an empty column set.
            t = createTable(tableName, Collections.<Table.Column>emptySet());
        }
        return t;
    }

    public abstract ColumnValue createValue(Table.Column column, Object value);

    public abstract ValueSource getValueSource();

    public abstract F mergeRows(F into, F from);


    public abstract void clearCache();

    /**
     * The table's name must be a key of the map that populateTables returns. Otherwise null is
     * cached under that name and the resolveColumns call throws a NullPointerException.
     */
    public Set<Table.Column> resolveTableColumns(Table table, Set<Table.Column> columns)
            throws DatabaseException {
        String tableName = table.getName();
        TableRegistry tables = getTables();
        Map<String, Table> map = this.populateTables(table, tables);
        Table dbTable = map.get(tableName);
        tableCache.put(tableName, dbTable);
        return dbTable.resolveColumns(columns);
    }

    /**
     * Copies only columns whose table is this exact instance (by identity, not equals), and
     * overwrites existing entries, null values included. Example: a ColumnValue for T.ID=5 puts
     * ID=5 for table T and adds nothing for another table. Returns the same map it was given.
     */
    public static Table.ColumnMap fillValues(DataStore.ValueSource parameters, Table.ColumnMap vals, Table table) {
        List<Table.Column> columns = parameters.getColumnList();
        for (Table.Column column : columns) {
            if (column.getTable() == table) {
                vals.put(column, parameters.getValue(column));
            }
        }
        return vals;
    }


    /**
     * Returns the name unchanged unless a subclass overrides it.
     */
    public String formatTableName(String tableName) {
        return tableName;
    }

    /**
     * BaseTable applies this both when creating and when finding columns, so an override changes
     * both sides alike.
     */
    public String formatColumnName(String columnName) {
        return columnName;
    }

    protected String valueToString(Object value) {
        return String.valueOf(value);
    }

    public static class ColumnValue implements ValueSource {

        @Override
        public Object getValue(Table.Column column) {
            // Uses the column's equals, so for ColumnImpl a same-named column of a same-named
            // table matches. Any other column gets null, the same result as a null value.
            return this.column.equals(column) ? value : null;
        }

        private Table.Column column;
        private Object value;

        public ColumnValue(@NonNull Table.Column column, Object value) {
            this.column = column;
            this.value = value;
        }

        public Table.Column getColumn() {
            return column;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public List<Table.Column> getColumnList() {
            return Collections.singletonList(column);
        }

        @Override
        public String toString() {
            // Strings are quoted and other values are shown raw, for example NAME="x" or ID=5.
            return column.getColumnName() + "=" + (value instanceof String ? "\"" + value + "\"" : value);
        }
    }

    /**
     * values() is overridden to return an empty list, so prepare receives no parameters from it
     * even if entries are put.
     */
    public static final Table.ColumnMap EMPTY_VALUES =
            new Table.ColumnMap() {
                @Override
                public Collection<Object> values() {
                    return Collections.<Object>emptyList();
                }
            };

    /**
     * A marker told apart by identity, and it shows as <NOT NULL> in text.
     */
    public static final Object NOT_NULL =
            new Object() {
                @Override
                public String toString() {
                    return "<NOT NULL>";
                }
            };

    /**
     * Cursor over the rows of a query.
     */
    public interface RowSource {

        public boolean nextRow() throws DatabaseException;

        public Object getValue(Table.Column column) throws DatabaseException;

    }

    public static abstract class RowIterator implements RowSource {

        protected abstract void onRowStart();

        protected abstract void onRowsEnd();

        @Override
        public boolean nextRow() throws DatabaseException {
            boolean result = hasNextRow();
            if (result) {
                onRowStart();
            } else {
                onRowsEnd();
                advanceRow();
                finishRow();
            }
            return result;
        }

        protected abstract boolean hasNextRow() throws DatabaseException;

        protected abstract void advanceRow() throws DatabaseException;

        protected abstract void finishRow() throws DatabaseException;

        @Override
        public Object getValue(Table.Column column) throws DatabaseException {
            // Wraps the SQLException with its cause in a DatabaseException, so callers handle only
            // the store's exception.
            try {
                return readColumn(column);
            } catch (SQLException e) {
                throw new DatabaseException("Error while getting database result", e);
            }
        }

        protected abstract Object readColumn(Table.Column column) throws SQLException;
    }

    /**
     * Debug row source outputting the found records in multiple lines with a prefix.
     */
    public abstract class TracingRowIterator extends RowIterator {

        protected StringBuilder traceBuffer;
        protected StringBuilder rowBuffer;
        protected int rowCount;

        protected TracingRowIterator() {
        }

        @Override
        protected void onRowStart() {
            // Example starting from an empty buffer: rows (a, b) and (c) give "\n\tRow 0: a,
            // b\n\tRow 1: c\n\t(found 2 rows)". Row labels start at 0 because rowCount is
            // increased after the label is built.
            if (traceBuffer != null) {
                flushRow();
                separator = "Row " + rowCount + ": ";
            }
            rowCount++;
        }

        private void flushRow() {
            if (traceBuffer != null) {
                traceBuffer.append(rowBuffer).append("\n\t");
                rowBuffer.setLength(0);
            }
        }

        private String separator;

        /**
         * The first value of a row follows the "Row n: " label, and later values follow ", ".
         */
        protected void appendValue(Object value) {
            if (traceBuffer != null) {
                rowBuffer.append(separator).append(valueToString(value));
                separator = ", ";
            }
        }

        @Override
        protected void onRowsEnd() {
            if (traceBuffer != null) {
                flushRow();
                traceBuffer.append("(found ").append(rowCount).append(" rows)");
            }
        }

        @Override
        public String toString() {
            // Returns null when tracing is off or there is no buffer.
            return traceMessage(traceBuffer == null ? null : traceBuffer.toString());
        }

        @Override
        public Object getValue(Table.Column column) throws DatabaseException {
            // Values are recorded in the order they are read, so the trace follows the caller's
            // read order, not the column order.
            Object result = super.getValue(column);
            appendValue(result);
            return result;
        }
    }

    public static class DatabaseException extends ApplicationException {

        public DatabaseException(String message) {
            super(message);
        }

        public DatabaseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public interface Table {

        /**
         * Removes all rows in this table according to the filter parameters provided.
         * The total number of rows deleted is returned.
         */
        public int removeRows(ValueSource values) throws DatabaseException;

        /**
         * Inserts one row to the table.
         */
        public int insertRow(ColumnMap vals)
                throws DatabaseException;

        /**
         * Keeps insertion order, and its keys use the columns' equals and hashCode.
         */
        public static class ColumnMap extends LinkedHashMap<Table.Column, Object> {

            public ColumnMap() {
            }

            public ColumnMap(int initialCapacity) {
                super(initialCapacity);
            }

            @Override
            public String toString() {
                // Example: ID=5 and NAME=x print as [ID=5, NAME=x].
                StringBuilder result = new StringBuilder("[");
                String prefix = "";
                for (Map.Entry<Column, Object> entry : entrySet()) {
                    result.append(prefix).append(entry.getKey().getColumnName())
                            .append('=').append(entry.getValue());
                    prefix = ", ";
                }
                result.append("]");
                return result.toString();
            }
        }

        /**
         * Updates the rows matching the search criteria with the new values.
         *
         * @return the number of rows updated
         */
        public int update(ColumnMap vals, ValueSource search)
                throws DatabaseException;

        /**
         * Fetch iterable over all fields of all records.
         */
        public RowSource fetchRows(Set<? extends Columned> columns, ValueSource parameters)
                throws DatabaseException;

        public Set<Table.Column> resolveColumns(Set<Table.Column> columns) throws DatabaseException;

        public int createTable()
                throws DatabaseException;

        public int dropTable()
                throws DatabaseException;

        public String getName();

        public Collection<Column> getColumns();

        public Column addColumn(String name, int type, Object value, int size, boolean nullable);

        public Column mergeColumn(Column column);

        public Column createColumn(String name, int type, Object value, int size, boolean nullable);

        public Column findColumn(String name);

        DataStore<?> getDatabase();

        interface Column extends Columned {
            public String getColumnName();

            public Object getValue();

            public int getType();

            public int getSize();

            public Table getTable();

            public boolean isNullable();
        }
    }

    public abstract String getScript()
            throws DatabaseException;

    public abstract File exportDatabase(String path)
            throws DatabaseException;

    public abstract int importScript(File file)
            throws DatabaseException;

    public abstract int importDatabase(String path)
            throws DatabaseException;

}
