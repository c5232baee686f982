/*
 * Backs the generic DataStore with a JDBC database: subclasses supply the driver class, URL,
 * credentials and a search/replacement pattern pair, and this class builds SQL text for creating,
 * inserting, updating, deleting and selecting table rows. create loads the driver class, start
 * reads the connection settings and retries until a connection opens, and stop closes it. One
 * lazily opened Connection is shared by every statement and cursor. Filters render a WHERE
 * fragment with ? placeholders through toSql, while appendFilterValues collects the matching bound
 * values in the same column order. Table schema is read back from DatabaseMetaData into SqlTable
 * instances, and query results are streamed through ResultCursor.
 */
package com.b.store.h2;

import app.annotation.NonNull;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.MiscUtils;
import com.b.component.ComponentManager;
import com.b.component.ManagedComponent;
import com.b.store.h2.DataStore.Table.Column;
import com.b.store.h2.DataStore.Table.ColumnMap;
import com.b.util.StringUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Filter type parameter ties the value sources used by tables to the SQL-rendering Filter
 * interface; table methods cast their filter argument to Filter.
 */
public abstract class SqlDatabase extends DataStore<SqlDatabase.Filter> {
	/**
	 * Property keys under DEFAULT_STORE_PACKAGE; here FORCE_KEY is read as a system property in
	 * isForceRecreate and DRIVER_KEY appears in the assertion message of create.
	 */
	public static String URL_KEY = DEFAULT_STORE_PACKAGE + ".url";
	public static String USER_KEY = DEFAULT_STORE_PACKAGE + ".user";
	public static String PASSWORD_KEY = DEFAULT_STORE_PACKAGE + ".password";
	public static String DRIVER_KEY = DEFAULT_STORE_PACKAGE + ".driver";
	public static String FORCE_KEY = DEFAULT_STORE_PACKAGE + ".force";
	/**
	 * Connection settings filled by start from the read hooks; getConnection uses them, so start
	 * must run before the first connection is opened.
	 */
	private String url;
	private String user;
	private String password;
	/**
	 * Opened on first use by getConnection; start resets it to null before each connection
	 * attempt.
	 */
	private Connection connection;

	protected abstract String readPassword();

	protected abstract String readUser();

	protected abstract String readUrl();

	protected abstract String readDriverClass();

	/**
	 * Later calls return the same instance, so all statements, cursors, commit and stop work on
	 * one connection.
	 */
	public Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(url, user, password);
		}
		return connection;
	}

	private Collection<Object> collectFilterValues(Filter filter) {
		return appendFilterValues(filter, (Collection<Object>) new ArrayList<Object>());
	}

	/**
	 * Adds values in getColumnList order, which must match the placeholder order of toSql. Null
	 * renders as IS NULL and NOT_NULL as IS NOT NULL, neither with a placeholder, so both are
	 * skipped. Example: an equality filter A=5 adds [5] for "A=?", while A=null adds nothing for
	 * "A IS NULL".
	 */
	private Collection<Object> appendFilterValues(Filter filter, Collection<Object> result) {
		for (Column column : filter.getColumnList()) {
			Object value = filter.getValue(column);
			if (value != null && value != NOT_NULL) {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Renders each key as name=?, e.g. "A=?,B=?" for two keys; callers then bind the map's values,
	 * relying on keys and values iterating in the same order.
	 */
	private void appendAssignments(ColumnMap assignments, StringBuilder sb, String separator) {
		// Append assignments for SET statement
		String sep = "";
		for (Column col : assignments.keySet()) {
			sb.append(sep).append(col.getColumnName()).append("=?");
			sep = separator;
		}
	}

	/**
	 * Null or empty filter text, as NO_FILTER yields, drops the WHERE keyword entirely.
	 */
	private static String whereClause(String filter) {
		return StringUtils.isNullOrEmpty(filter) ? "" : " WHERE " + filter;
	}

	public abstract String getSearchPattern();

	public abstract String getReplacement();

	/**
	 * translate treats getSearchPattern as a regular expression; reverse uses getReplacement as
	 * the pattern and getSearchPattern as the replacement text.
	 */
	public String translate(String value) {
		return value.replaceAll(getSearchPattern(), getReplacement());
	}

	public String reverse(String value) {
		return value.replaceAll(getReplacement(), getSearchPattern());
	}

	/**
	 * With no conditions, NO_FILTER renders no SQL and binds no values.
	 */
	@Override
	public ValueSource getValueSource() {
		return NO_FILTER;
	}

	public static final String COLUMN_NAME_LABEL = "COLUMN_NAME";

	/**
	 * Matches every row: empty toSql makes whereClause omit WHERE, and an empty column list makes
	 * appendFilterValues add nothing.
	 */
	public static final ValueSource NO_FILTER = new Filter() {
		@Override
		public String toSql() {
			return "";
		}

		@Override
		public Object getValue(Column col) {
			return null;
		}

		@Override
		public List<Column> getColumnList() {
			return Collections.emptyList();
		}

		@Override
		public String toString() {
			return "<No filter>";
		}
	};

	/**
	 * Strings are wrapped in single quotes and byte or boolean arrays are listed element by
	 * element; other values use the DataStore formatting.
	 */
	@Override
	protected String valueToString(Object value) {
		String result;
		if (value instanceof String) {
			result = quote((String) value);
		} else if (value instanceof byte[]) {
			result = Arrays.toString((byte[]) value);
		} else if (value instanceof boolean[]) {
			result = Arrays.toString((boolean[]) value);
		} else {
			result = super.valueToString(value);
		}
		return result;
	}

	/**
	 * Maps a JDBC type code to the type text used in CREATE TABLE and ALTER TABLE ADD; DATE
	 * becomes TIMESTAMP, so a column size turns into a TIMESTAMP precision.
	 */
	private String sqlType(Column col) {
		String result;
		switch (col.getType()) {
		// Any type not listed becomes sized BINARY.
		default:
			result = sizedType("BINARY", col);
			break;
		case Types.BOOLEAN:
			result = "BOOLEAN";
			break;
		case Types.CHAR:
			result = sizedType("CHAR", col);
			break;
		case Types.BIGINT:
			result = "BIGINT";
			break;
		case Types.VARCHAR:
			result = sizedType("VARCHAR", col);
			break;
		case Types.DATE:
			result = sizedType("TIMESTAMP", col);
			break;
		case Types.INTEGER:
			result = "INTEGER";
			break;
		case -8:
			// identity column
			result = "IDENTITY";
			break;
		}
		return result;
	}

	private String sizedType(String sql, Column col) {
		int size = col.getSize();
		// Size 40 gives "VARCHAR(40)". A column mapped with no limit (size -1) gets the type's
		// default size.
		if (size > 0) {
			sql += "(" + size + ")";
		}
		return sql;
	}

	/**
	 * Binds args to 1-based positions in iteration order, so they must follow the placeholders in
	 * sql. The caller owns the returned statement and must close it.
	 */
	protected PreparedStatement prepare(String sql, @NonNull Collection<Object> args) throws DatabaseException {
		PreparedStatement stmt;
		try {
			stmt = getConnection().prepareStatement(sql);
			int i = 0;
			for (Object arg : args) {
				i++;
				stmt.setObject(i, arg);
			}
		} catch (SQLException e) {
			throw new DatabaseException("Error while issuing statement", e);
		}
		return stmt;
	}

	/**
	 * Loads the driver class by name so DriverManager can find it before start opens a connection;
	 * a missing class becomes a ComponentException.
	 */
	@Override
	public void create(ComponentManager manager) {
		super.create(manager);
		try {
			String driverClass = readDriverClass();
			assert driverClass != null : "Should have found a " + DRIVER_KEY + " attribute in " + manager;
			Class.forName(driverClass);
		} catch (ClassNotFoundException e) {
			throw new ManagedComponent.ComponentException("Error while initializing database", e);
		}
	}

	/**
	 * Reads the settings, then loops until getConnection succeeds. Each failure logs the error, in
	 * user mode the password only as a mask, and sets force so the next pass calls
	 * shouldRecreate(true).
	 */
	@Override
	public void start() {
		url = readUrl();
		user = readUser();
		password = readPassword();
		boolean force = isForceRecreate();
		do {
			// Reset so that after a failed attempt connection stays null, keeping the loop going
			// and making getConnection really try again.
			connection = null;
			shouldRecreate(force);
			try {
				connection = getConnection();
				super.start();
			} catch (SQLException e) {
				if (MiscUtils.isUserMode()) {
					log.debug("databasePassword=" + (password == null ? null : "********"));
				}
				log.error("Error while connecting to " + url, e);
				force = true;
			}
		} while (connection == null);
	}

	/**
	 * Boolean.getBoolean reads FORCE_KEY as a JVM system property and is true only when it equals
	 * "true", ignoring case.
	 */
	public static boolean isForceRecreate() {
		Boolean boo = Boolean.getBoolean(FORCE_KEY);
		log.trace(FORCE_KEY + "=" + boo);
		return boo == Boolean.TRUE || "true".equals(boo);
	}

	/**
	 * Hook for subclasses to rebuild storage before a connection attempt; the base version just
	 * returns force.
	 */
	protected boolean shouldRecreate(boolean force) {
		return force;
	}

	/**
	 * DROP ALL OBJECTS DELETE FILES is H2 syntax that removes every table and the database files;
	 * executeUpdate closes the statement afterwards.
	 */
	@Override
	public void clearCache() {
		try {
			StringBuilder sb = new StringBuilder("DROP ALL OBJECTS");
			sb.append(" DELETE FILES");
			PreparedStatement stmt = getConnection().prepareStatement(sb.toString());
			executeUpdate(stmt);
		} catch (SQLException e) {
			throw new FormattedException("Error while creating schema of " + url, e);
		}
	}

	/**
	 * With olderTable null, reads the columns of every table (name pattern %) and merges each into
	 * its SqlTable in newSchema, creating tables as they appear. With olderTable given, reads only
	 * that table's columns and trims olderTable's columns to those still present. Primary-key
	 * membership is looked up for each column row and passed as createColumn's last argument.
	 */
	@Override
	@NonNull
	protected TableRegistry populateTables(Table olderTable, TableRegistry newSchema) {
		String catalog = null;
		// A null catalog does not narrow the search; per JDBC, an empty schema pattern matches
		// objects without a schema.
		String schemaPattern = "";
		try {
			DatabaseMetaData md = getConnection().getMetaData();
			String tableName = (olderTable == null) ? "%" : olderTable.getName();
			ResultSet rs = md.getColumns(catalog, schemaPattern, tableName, "%");
			List<Column> newColumns = new ArrayList<Column>();
			try {
				while (rs.next()) {
					Column newColumn;
					{
						// Get table, create it if missing
						String currentTableName = rs.getString("TABLE_NAME");
						SqlTable newTable = (SqlTable) newSchema.get(currentTableName);
						if (newTable == null) {
							newTable = new SqlTable(currentTableName, new LinkedHashSet<Column>());
							newSchema.put(currentTableName, newTable);
						}

						// create column
						String columnName = rs.getString(COLUMN_NAME_LABEL);
						newColumn = newTable.createColumn(columnName, rs.getInt("DATA_TYPE"), rs.getObject("COLUMN_DEF"),
								rs.getInt("COLUMN_SIZE"),
								primaryKeyColumns(catalog, schemaPattern, md, currentTableName).contains(columnName));
						if (olderTable != null) {
							newColumns.add(newColumn);
						} else {
							newTable.mergeColumn(newColumn);
						}
					}
				}
				if (olderTable != null) {
					// retainAll relies on Column equality between the freshly built columns and
					// the existing ones.
					olderTable.getColumns().retainAll(newColumns);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new FormattedException("Error while reading schema from " + url, e);
		}
		return newSchema;
	}

	/**
	 * Collects the column names of tableName's primary key; the result set is closed even when
	 * reading fails.
	 */
	private List<String> primaryKeyColumns(String catalog, String schemaPattern, DatabaseMetaData md, String tableName)
			throws SQLException {
		List<String> result = new ArrayList<String>();
		ResultSet pkrs = md.getPrimaryKeys(catalog, schemaPattern, tableName);
		try {
			while (pkrs.next()) {
				result.add(pkrs.getString(COLUMN_NAME_LABEL));
			}
		} finally {
			pkrs.close();
		}
		return result;
	}

	@Override
	public int sqlTypeOf(Class javaType) {
		int sqlType;
		if (javaType == Character.class) {
			sqlType = Types.CHAR;
		} else if (javaType == String.class) {
			sqlType = Types.VARCHAR;
		} else if (javaType == Integer.class) {
			sqlType = Types.INTEGER;
		} else if (javaType == Long.class) {
			sqlType = Types.BIGINT;
		} else if (javaType == Boolean.class) {
			sqlType = Types.BOOLEAN;
		} else if (javaType == Date.class) {
			sqlType = Types.DATE;
		} else {
			sqlType = Types.BINARY;
		}
		return sqlType;
	}

	@Override
	public ColumnValue createValue(Column col, Object value) {
		return (value == NOT_NULL) ? new NotNullFilter(col) : new EqualsFilter(col, value);
	}

	@Override
	public Filter mergeRows(Filter left, Filter right) {
		return new AndFilter(left, right);
	}

	/**
	 * Its ? placeholders must match, in order, the values appendFilterValues collects from
	 * getColumnList.
	 */
	public interface Filter extends ValueSource {
		public String toSql();
	}

	static class EqualsFilter extends ColumnValue implements Filter {
		EqualsFilter(@NonNull Column col, Object value) {
			super(col, value);
		}

		EqualsFilter(ColumnValue col) {
			this(col.getColumn(), col.getValue());
		}

		@Override
		public String toSql() {
			return getColumn().getColumnName() + ((getValue() == null) ? " IS NULL" : "=?");
		}
	}

	/**
	 * Stores NOT_NULL as its value so appendFilterValues skips it, as its SQL has no placeholder.
	 */
	static class NotNullFilter extends EqualsFilter {
		NotNullFilter(@NonNull Column col) {
			super(col, NOT_NULL);
		}

		@Override
		public String toSql() {
			return getColumn().getColumnName() + " IS NOT NULL";
		}
	}

	private class AndFilter extends CompositeValueSource implements Filter {
		private AndFilter(Filter first, Filter other) {
			super(first, other);
		}

		@Override
		public String toSql() {
			StringBuilder sb = new StringBuilder(((Filter) first).toSql());
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(((Filter) second).toSql());
			return sb.toString();
		}

		@Override
		public String toString() {
			return (first == NO_FILTER) ? second.toString() : first + " AND " + second;
		}
	}

	/**
	 * Type-name hooks returning plain H2 names; subclasses may override them.
	 */
	protected String charType() {
		return "CHAR(1)";
	}

	protected String integerType() {
		return "INTEGER";
	}

	protected String booleanType() {
		return "BOOLEAN";
	}

	@Override
	public Table createTable(String name, Set<Column> definition) {
		return new SqlTable(formatTableName(name), definition);
	}

	@Override
	public Table getOrCreateTable(String name) {
		return super.getOrCreateTable(formatTableName(name));
	}

	@Override
	public String formatTableName(String name) {
		return name.toUpperCase();
	}

	@Override
	public String formatColumnName(String name) {
		return name.replace("{", "_").replace("}", "_").toUpperCase();
	}

	/**
	 * Closes the statement even when the update fails.
	 */
	private void executeUpdate(PreparedStatement p) throws SQLException {
		try {
			p.executeUpdate();
		} finally {
			p.close();
		}
	}

	private static String quote(String value) {
		return "'" + value + "'";
	}

	/**
	 * primaryKeys is filled by createTableSql and read by resolveColumns when it extends the key.
	 */
	class SqlTable extends BaseTable {
		private final List<Column> primaryKeys = new ArrayList<Column>();

		SqlTable(String name, Set<Column> definition) {
			super(SqlDatabase.this, name, definition);
		}

		@Override
		public Column addColumn(String colName, int colType, Object defaultValue, int size, boolean nullable) {
			return super.addColumn(formatColumnName(colName), colType, defaultValue, size, nullable);
		}

		@Override
		public int insertRow(ColumnMap data) throws DatabaseException {
			StringBuilder cols = new StringBuilder("INSERT INTO ").append(getName()).append("(");
			StringBuilder vals = new StringBuilder();
			String colSep = "";
			String valSep = "";
			for (Column col : data.keySet()) {
				cols.append(colSep).append(col.getColumnName());
				vals.append(valSep).append('?');
				colSep = ",";
				valSep = ",";
			}
			cols.append(") VALUES(").append(vals).append(')');
			int result = executeSql(cols.toString(), data.values());
			if (result < 1) {
				throw new DatabaseException("No row updated while issuing " + cols);
			}
			return result;
		}

		@Override
		public int removeRows(ValueSource filter) throws DatabaseException {
			StringBuilder sb = new StringBuilder("DELETE FROM ").append(getName());
			Filter sqlFilter = (Filter) filter;
			Collection<Object> values = collectFilterValues(sqlFilter);
			sb.append(whereClause(sqlFilter.toSql()));
			return executeSql(sb.toString(), values);
		}

		/**
		 * The cursor executes the query when built and owns its statement until finishRow closes
		 * it.
		 */
		public ResultCursor selectRows(Set<? extends Columned> columns, ValueSource filter) throws DatabaseException {
			assert !columns.isEmpty() : "Should have at least one column to read";
			StringBuilder sb = new StringBuilder("SELECT ");
			{
				// Append selected columns
				String sep = "";
				for (Columned col : columns) {
					sb.append(sep).append(col.getColumn().getColumnName());
					sep = ",";
				}
			}
			Collection<Object> values = collectFilterValues((Filter) filter);
			sb.append(" FROM ").append(getName()).append(whereClause(((Filter) filter).toSql()));
			String sql = sb.toString();
			return new ResultCursor(sql, values);
		}

		@Override
		public int update(@NonNull ColumnMap colValues, ValueSource filter) throws DatabaseException {
			int result;
			if (!colValues.isEmpty()) {
				Filter sqlFilter = (Filter) filter;
				StringBuilder sb = new StringBuilder("UPDATE ").append(getName()).append(" SET ");
				// Append values for SET
				appendAssignments(colValues, sb, ",");
				Collection<Object> values = new ArrayList<Object>(colValues.values());
				if (filter != null) {
					// Append values for WHERE, skipping nulls that render as "IS NULL"
					appendFilterValues(sqlFilter, values);
					sb.append(whereClause(sqlFilter.toSql()));
				}
				result = executeSql(sb.toString(), values);
				if (result < 1) {
					log.warn("No records to update, inserting one");
					result = insertRow(colValues, sqlFilter);
				}
			} else {
				log.warn("Will not perform because no non-primary key values are provided: UPDATE " + this);
				result = 0;
			}
			return result;
		}

		@Override
		public int createTable() throws DatabaseException {
			Collection<Column> cols = getColumns();
			String tName = getName();
			assert !StringUtils.isNullOrEmpty(tName) : "Table name cannot be null or empty for " + this;
			String sql = createTableSql(tName, cols);
			return executeSql(sql, EMPTY_VALUES.values());
		}

		/**
		 * Closes the statement in every case and wraps SQLException in DatabaseException; the
		 * trace line shows the SQL, values and affected-row count.
		 */
		private int executeSql(String sql, Collection<Object> values) throws DatabaseException {
			PreparedStatement ps = prepareStatement(sql, values);
			try {
				try {
					int affected = ps.executeUpdate();
					String text = describeQuery(sql, values, "(affected " + affected + " rows)");
					log.trace(text);
					return affected;
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				throw new DatabaseException("Error during statement", e);
			}
		}

		@Override
		public Set<Column> resolveColumns(Set<Column> optional) throws DatabaseException {
			Collection<Column> actual = getColumns();
			optional.removeAll(actual);
			for (Column col : optional) {
				StringBuilder sb = columnDefinition(col);
				String sql = "ALTER TABLE " + getName() + " ADD " + sb;
				executeSql(sql, EMPTY_VALUES.values());
				if (col.isNullable()) {
					// Extend the primary key with the new column
					sb = new StringBuilder("ALTER TABLE ").append(getName())
							.append(" ADD CONSTRAINT MY_PK PRIMARY KEY(");
					String sep = "";
					for (Column key : primaryKeys) {
						sb.append(sep).append(key.getColumnName());
						sep = ",";
					}
					sb.append(sep).append(col.getColumnName()).append(")");
					sql = sb.toString();
					executeSql(sql, EMPTY_VALUES.values());
				}
				actual.add(col);
			}
			return optional;
		}

		private PreparedStatement prepareStatement(String sql, Collection<Object> values) throws DatabaseException {
			return prepare(sql, values);
		}

		/**
		 * Example: with ID identity first, then A flagged and B, keyNames becomes ",PRIMARY
		 * KEY(ID" and sepI null stops A joining, giving "CREATE TABLE T(ID IDENTITY,A ..,B
		 * ..,PRIMARY KEY(ID))". Without an identity column and with A and B flagged, the key is
		 * ",PRIMARY KEY(A,B)".
		 */
		private String createTableSql(String name, Collection<Column> columns) {
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append('(');
			String separator = "";
			String sepI = ",PRIMARY KEY(";
			StringBuilder keyNames = new StringBuilder();
			for (Column col : columns) {
				sql.append(separator).append(columnDefinition(col));
				if (col.getType() == -8) {
					// An identity column is the sole primary key
					primaryKeys.add(col);
					keyNames = new StringBuilder(",PRIMARY KEY(").append(col.getColumnName());
					sepI = null;
				}
				if (sepI != null && col.isNullable()) {
					// Flagged columns join the primary key
					primaryKeys.add(col);
					keyNames.append(sepI).append(col.getColumnName());
					sepI = ",";
				}
				separator = ",";
			}
			// Closes the key list only when one was opened; a table with no key columns gets no
			// PRIMARY KEY clause.
			if (keyNames.length() > 0) {
				keyNames.append(')');
			}
			sql.append(keyNames).append(')');
			return sql.toString();
		}

		/**
		 * Name plus mapped type, e.g. "NAME VARCHAR(40)", shared by CREATE TABLE and ALTER TABLE
		 * ADD.
		 */
		private StringBuilder columnDefinition(Column col) {
			return new StringBuilder(col.getColumnName()).append(' ').append(sqlType(col));
		}

		@Override
		public int dropTable() throws DatabaseException {
			return executeSql("DROP TABLE " + getName(), EMPTY_VALUES.values());
		}

		@Override
		public Column findColumn(@NonNull String name) {
			return super.findColumn(formatColumnName(name));
		}

		@Override
		public RowSource fetchRows(Set colNames, ValueSource filter) throws DatabaseException {
			return selectRows(colNames, filter);
		}
	}

	/**
	 * Runs the SELECT when built and feeds TracingRowIterator through hasNextRow and readColumn;
	 * advanceRow closes the result set and finishRow closes the statement.
	 */
	public class ResultCursor extends TracingRowIterator {
		private final PreparedStatement statement;

		/**
		 * Tracing starts before the statement is prepared, so its buffers exist even when
		 * execution fails; a failed query closes the statement before the error is rethrown.
		 */
		ResultCursor(String sql, Collection<Object> values) throws DatabaseException {
			super();
			startTrace(sql, values);
			statement = prepare(sql, values);
			try {
				resultSet = statement.executeQuery();
			} catch (SQLException e) {
				try {
					statement.close();
				} catch (SQLException ignored) {
					// the original error is reported below
				}
				throw new DatabaseException("Error while executing " + sql, e);
			}
		}

		/**
		 * Allocates rowBuffer and traceBuffer only when tracing is on.
		 */
		protected void startTrace(String sql, Collection<Object> values) {
			if (isTraceEnabled()) {
				this.rowBuffer = new StringBuilder();
				this.traceBuffer = new StringBuilder("\"").append(sql).append("\" with values ").append(values);
			}
		}

		/**
		 * Assigned once in the constructor after a successful executeQuery.
		 */
		private final ResultSet resultSet;

		@Override
		protected boolean hasNextRow() throws DatabaseException {
			try {
				return resultSet.next();
			} catch (SQLException e) {
				throw new DatabaseException("Error while fetching from " + resultSet, e);
			}
		}

		@Override
		protected void advanceRow() throws DatabaseException {
			try {
				resultSet.close();
			} catch (SQLException e) {
				throw new DatabaseException("Error while closing " + resultSet, e);
			}
		}

		@Override
		protected void finishRow() throws DatabaseException {
			try {
				statement.close();
			} catch (SQLException e) {
				throw new DatabaseException("Error while closing " + statement, e);
			}
		}

		@Override
		protected Object readColumn(Column col) throws SQLException {
			return resultSet.getObject(col.getColumnName());
		}
	}

	@Override
	public boolean stop() {
		boolean result = super.stop();
		if (result) {
			try {
				Connection c = getConnection();
				c.close();
			} catch (SQLException e) {
				log.error("Error while stopping " + url, e);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Commits on the shared connection, opening one if needed; failures become a
	 * FormattedException.
	 */
	public void commit() {
		try {
			Connection c = getConnection();
			c.commit();
		} catch (SQLException e) {
			throw new FormattedException("Could not commit modification on Parental Control database", e);
		}
	}
}
