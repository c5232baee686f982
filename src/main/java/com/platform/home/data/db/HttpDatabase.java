/*
 * Maps the DataStore table operations onto HTTP calls against the base URL from getServerUrl. Each
 * operation builds an UpdateStatement whose path is "<table>/<script>?<filter query>", with column
 * values sent as an encoded body. execute then follows redirects by itself and hands the status
 * code to a Response made by the configurable factory. A Response keeps the tab-separated fields
 * of an "OK" body, which SaveOperation reads back one token per column in order. Create, drop,
 * insert, export and import are not supported.
 */
package com.platform.home.data.db;

import com.ralmelix.exception.FormattedException;
import com.b.n.form.BodyEncoder;
import com.b.store.h2.BaseTable;
import com.b.store.h2.Columned;
import com.b.store.h2.DataStore;
import com.b.store.h2.DataStore.Table.Column;
import com.b.store.h2.DataStore.Table.ColumnMap;
import com.b.util.IoUtils;
import com.b.util.StringUtils;
import com.garvivel.product.ProductBase;

import app.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * This class represents an HTTP (more precisely a GET or POST request) {@link DataStore}, it is capable of simple update, select and delete operations against an HTTP
 * server. Responses start with "OK" followed by tab separated values.
 * 
 * Only "AND" restrictions are supported.
 * 
 */

public abstract class HttpDatabase extends DataStore<HttpDatabase.Criteria> {

	/**
	 * Upper bound applied by truncateValue.
	 */
	private static final int MAX_VALUE_LENGTH = 255;

	public static final String ALLOWED_CHARACTERS = "A-Za-zàâäéèêëîïöôùûüç_ @,\\.\\+\\-0-9";
	/**
	 * The anchors and "+" make the whole name consist of these characters, so an empty name or a
	 * name containing ';' or '/' fails.
	 */
	public static final Pattern VALID_PARAMETER_PATTERN = Pattern.compile("^[" + ALLOWED_CHARACTERS + "]+$");

	/**
	 * Sets the script that fetchRows requests, "load.php" by default; it is read each time a fetch
	 * builds its request.
	 */
	public synchronized void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	/**
	 * Produces a plain Response, whose 402 and 403 hooks report the code as unhandled.
	 */
	private static final ResponseFactory DEFAULT_RESULT_FACTORY = new ResponseFactory() {
		@Override
		public Response createResponse() {
			return new Response();
		}
	};
	private ResponseFactory resultFactory = DEFAULT_RESULT_FACTORY;

	private String scriptName = "load.php";

	/**
	 * Every execute call asks this factory for a fresh Response, so a subclass installed here can
	 * handle 402 or 403 or parse bodies differently.
	 */
	public synchronized void setResultFactory(@NonNull ResponseFactory resultFactory) {
		this.resultFactory = resultFactory;
	}

	/**
	 * Trims before cutting: "  abc  " becomes "abc", and a 300-character value keeps its first 255
	 * characters.
	 */
	public static String truncateValue(String value) {
		String trimmed = value.trim();
		return trimmed.substring(0, Math.min(trimmed.length(), MAX_VALUE_LENGTH));
	}

	/**
	 * The name is validated and URL-encoded and the value goes through escape; ("name", "a b")
	 * gives "name=a+b", because URLEncoder writes a space as '+'.
	 */
	public String encodeParameter(String parameterName, String parameterValue) {
		return encodeName(parameterName) + '=' + encodeValue(parameterValue);
	}

	/**
	 * "user_id" passes and "id;x" throws a FormattedException before anything is encoded.
	 */
	public String encodeName(String parameterName) {
		if (!VALID_PARAMETER_PATTERN.matcher(parameterName).find()) {
			throw new FormattedException("Invalid parameter \"" + parameterName + "\"");
		}

		return urlEncode(parameterName);
	}

	public String encodeValue(String parameterValue) {
		return escape(parameterValue);
	}

	/**
	 * Wraps the checked UnsupportedEncodingException in an unchecked FormattedException.
	 */
	protected String urlEncode(String data) {
		String charSetName = StringUtils.getUtf8Charset().name();
		try {
			return URLEncoder.encode(data, charSetName);
		}
		catch (UnsupportedEncodingException e) {
			throw new FormattedException("Could not encode value/value with " + charSetName);
		}
	}
	
	/**
	 * Value-encoding hook used by encodeValue; a subclass can override it without affecting how
	 * names are encoded.
	 */
	public String escape(String data) {
		return urlEncode(data);
	}

	public static String toQueryString(String sql) {
		// Null or empty gives "" so no bare '?' is appended; "a=1" gives "?a=1".
		return StringUtils.isNullOrEmpty(sql) ? "" : "?" + sql;
	}

	@Override
	protected TableRegistry populateTables(Table schema, TableRegistry tableMap) {
		// Ignores both arguments and returns a new, empty registry.
		return new TableRegistry();
	}

	@Override
	public Table createTable(String tableName, Set<Table.Column> columns) {
		return new HttpTable(formatTableName(tableName), columns);
	}

	@Override
	public int sqlTypeOf(Class type) {
		int sqlType;

		// Compares exact class objects, so primitives such as int.class and any unlisted class
		// fall through to BINARY.
		if(type == Character.class) {
			sqlType = Types.CHAR;
		} else if(type == String.class) {
			sqlType = Types.VARCHAR;
		} else if(type == Integer.class)
		{
			sqlType = Types.INTEGER;
		}
		else if(type == Long.class)
		{
			sqlType = Types.BIGINT;
		}
		else if(type == Boolean.class)
		{
			sqlType = Types.BOOLEAN;
		}
		else if(type == Date.class)
		{
			sqlType = Types.DATE;
		}
		else
		{
			sqlType = Types.BINARY;
		}

		return sqlType;
	}

	@Override
	public ColumnValue createValue(Table.Column column, Object value) {
		// Because ValueCriteria is also a Criteria, every single column value can serve directly
		// as a request filter.
		return new ValueCriteria(column, value);
	}

	/**
	 * Creates an ANDed expression.
	 */
	@Override
	public Criteria mergeRows(Criteria a, Criteria b) {
		// Serializes as the two query strings joined by '&'; with NO_FILTER first and id=5 second,
		// toSql gives "&id=5".
		return new AndCriteria(a, b);
	}
	
	/**
	 * Empty filter: no columns, null values and empty SQL, which toQueryString turns into no query
	 * string at all.
	 */
	public static final Criteria NO_FILTER=new Criteria() {

		@Override
		public String toSql() {
			return "";
		}

		@Override
		public Object getValue(Column column) {
			return null;
		}

		@Override
		public List<Column> getColumnList() {
			return Collections.emptyList();
		}
		
		@Override
		public String toString() {
			return "NO_FILTER";
		}

	};
	
	@Override
	public Criteria getValueSource() {
		// The starting filter that later values are merged onto.
		return NO_FILTER;
	}

	@Override
	public void clearCache() {
		// Not supported; the export and import methods below likewise always throw.
		throw new UnsupportedOperationException("dropAll is not supported on HttpDatabase");
	}

	@Override
	public File exportDatabase(String targetFile) {
		throw new UnsupportedOperationException("export is not supported on HttpDatabase");
	}

	@Override
	public String getScript() {
		throw new UnsupportedOperationException("export is not supported on HttpDatabase");
	}

	@Override
	public int importScript(File script) {
		throw new UnsupportedOperationException("import is not supported on HttpDatabase");
	}

	@Override
	public int importDatabase(String targetFile) {
		throw new UnsupportedOperationException("import is not supported on HttpDatabase");
	}

	/**
	 * Base URL that table paths are resolved against; if it is malformed, each UpdateStatement
	 * constructor throws DatabaseException.
	 */
	public abstract String getServerUrl();

	/**
	 * Base interface for SQL filter like expressions.
	 */
	public static interface Criteria extends ValueSource {
		/**
		 * Returns a URL query fragment such as "id=5", not an SQL clause.
		 */
		public String toSql();
	}

	class ValueCriteria extends ColumnValue implements Criteria {

		ValueCriteria(@NonNull Column column, Object value) {
			super(column, value);
		}
		
		ValueCriteria(ColumnValue value) {
			this(value.getColumn(), value.getValue());
		}

		@Override
		public String toSql() {
			Column column = getColumn();
			// String.valueOf turns a null value into the text "null".
			return encodeParameter(column.getColumnName(), String.valueOf(getValue(column)));
		}
	}

	private class AndCriteria extends CompositeValueSource implements Criteria {
		private AndCriteria(Criteria a, Criteria b) {
			super(a, b);
		}

		@Override
		public String toSql() {
			// first and second come from CompositeValueSource and must both be Criteria for these
			// casts to succeed.
			return ((Criteria) first).toSql() + '&' + ((Criteria) second).toSql();
		}
		
		@Override
		public String toString() {
			// Omits a NO_FILTER on the left, so merged filters print as just the real condition.
			return first==NO_FILTER ? ((Criteria) second).toString() : first + " AND " + second;
		}
	}

	/**
	 * One HTTP request: the base URL, a relative path carrying the filter, and a body of column
	 * parameters.
	 */
	public class UpdateStatement {

		private final URL url;
		private BodyEncoder data;
		private String path;

		public UpdateStatement(HttpTable table, Criteria filter, String methodType, boolean append) throws DatabaseException {
			this(table, filter, methodType, null, append);
		}

		/**
		 * Table "users", method "save.php" and filter id=5 give the path "users/save.php?id=5";
		 * filter must not be null since its toSql is called.
		 */
		public UpdateStatement(@NonNull HttpTable table, Criteria filter, String methodType, ColumnMap values, boolean append) throws DatabaseException {
			data = BodyEncoder.create(append);

			// The cast holds for HttpTable, whose constructor always binds the table to its
			// enclosing HttpDatabase.
			HttpDatabase database = (HttpDatabase) table.getDatabase();

			try {
				// Parsing here makes a bad server URL fail when the statement is built rather than
				// when it runs.
				url = new URL(database.getServerUrl());

				path = table.getName() + "/" + methodType + toQueryString(filter.toSql());
			} catch (MalformedURLException ex) {
				throw new DatabaseException("Incorrect URL \"" + database.getServerUrl() + "\" for database operation", ex);
			}

			if (values != null) {
				addParameters(values);
			}
		}

		public URL getUrl() {
			return url;
		}

		public void addParameter(@NonNull Column c, Object value) throws DatabaseException {
			try {
				String name = c.getColumnName();
				// Byte arrays go in as binary parameters; anything else is sent as text, with null
				// becoming "null".
				if (value instanceof byte[]) {
					data.addParameter(name, (byte[]) value);
				} else {
					data.addParameter(name, String.valueOf(value));
				}
			} catch (IOException e) {
				throw new DatabaseException("Error while adding parameter to HTTP data", e);
			}
		}

		public void addBinaryParameter(Column c, byte[] value, int offset, int size) throws DatabaseException {
			try {
				// Sends only size bytes starting at offset.
				data.addParameter(c.getColumnName(), value, offset, size);
			} catch (IOException e) {
				throw new DatabaseException("Error while adding parameter to HTTP data", e);
			}
		}

		public void addParameters(@NonNull ColumnMap values) throws DatabaseException {
			for (Map.Entry<Column, Object> cv : values.entrySet()) {
				addParameter(cv.getKey(), cv.getValue());
			}
		}

		/**
		 * Sends the request and returns the factory's Response, filled when the server answers 200
		 * with an "OK" body and left without tokens otherwise.
		 */
		public HttpDatabase.Response execute() throws DatabaseException {
			URL currentUrl = url;
			assert resultFactory != null : "Should have set a resultSetFactory";
			HttpDatabase.Response result = resultFactory.createResponse();
			int redirectCount = 0;

			do {
				try {
					URL currentFullUrl = new URL(currentUrl, path);
					HttpURLConnection connection = (HttpURLConnection) currentFullUrl.openConnection();

					try {

						// Automatic redirects are off so this loop can follow them itself and send
						// the same body again to the new location.
						connection.setInstanceFollowRedirects(false);
						
						// The body encoder is reused on each redirect pass, so the check keeps the
						// product id from being added twice.
						if (!data.hasParameter("product")) {
							data.addParameter("product", getManager().getComponent(ProductBase.class).getProductId());
						}

						byte[] content = data.getContent();
						if (content != null) {
							connection.setDoOutput(true);
							// Fixed-length streaming sends the known body size up front instead of
							// having the connection buffer it.
							connection.setFixedLengthStreamingMode(content.length);
							connection.setRequestProperty("Content-Type", data.getContentType());
							OutputStream out = connection.getOutputStream();
							out.write(content);
							out.flush();
						}

						int responseCode = connection.getResponseCode();

						// The Response decides first; only a code it leaves unhandled can be
						// treated as a redirect.
						if (result.handleResponseCode(responseCode, connection)) {
							return result;
						} else if (responseCode >= 300 && responseCode < 400) {
							String redirect = connection.getHeaderField("location");
							if (redirect != null) {
								// The location is resolved against the URL just requested, and the
								// next pass resolves path again relative to that target.
								currentUrl = new URL(currentFullUrl, redirect);
								redirectCount++;
								// continue jumps to the loop test, so at most five requests are
								// sent; if the fifth also redirects, the loop ends and the
								// unfilled result is returned.
								continue;
							} else {
								return result;
							}
						}

						// Other unhandled codes are only logged; the result comes back without
						// tokens, so hasNext returns false.
						if (log.isWarnEnabled()) {
							log.warn(this + " didn't handle response code " + responseCode);
						}
					} finally {
						// Runs on every exit path, including continue and return.
						connection.disconnect();
					}
					return result;
				} catch (IOException e) {
					// I/O failures are wrapped and not retried.
					throw new DatabaseException("Error while executing HTTP request", e);
				}
			} while (redirectCount < 5);
			return result;
		}

		/**
		 * No-op, called by SaveOperation.finishRow.
		 */
		public void clear() {
		}

		@Override
		public String toString() {
			return "Statement { " + getFullUrl() + ", data=" + data + " }";
		}

		/**
		 * Resolves path against the original base URL, as the first request in execute does; used
		 * for tracing and toString.
		 */
		public String getFullUrl() {
			try {
				return new URL(getUrl(), path).toExternalForm();
			} catch (MalformedURLException e) {
				throw new FormattedException("Incorrect URL ", e);
			}
		}
	}

	public UpdateStatement createStatement(HttpTable table, Criteria filter, String methodType, boolean append) throws DatabaseException {
		return new UpdateStatement(table, filter, methodType, append);
	}

	/**
	 * Row source over a single request that is sent while the object is constructed, so
	 * construction blocks on the network and can throw DatabaseException.
	 */
	public class SaveOperation extends TracingRowIterator {

		private final UpdateStatement statement;
		private final Response response;

		public SaveOperation(HttpTable table, Criteria filter, ColumnMap values, String methodType) throws DatabaseException {
			statement = new UpdateStatement(table, filter, methodType, values, false);

			if (DataStore.isTraceEnabled()) {
				// The trace map holds the filter's column values followed by the body values.
				ColumnMap traceValues = new ColumnMap();

				for (Column column : filter.getColumnList()) {
					traceValues.put(column, filter.getValue(column));
				}

				traceValues.putAll(values);
				logRequest(statement.getFullUrl(), traceValues);
			}

			response = statement.execute();
		}

		@Override
		protected boolean hasNextRow() {
			return response.hasNext();
		}

		@Override
		protected void advanceRow() {
			// Dropping the tokens makes hasNextRow return false afterwards, so a response yields
			// one row.
			response.reset();
		}

		@Override
		protected void finishRow() {
			statement.clear();
		}

		@Override
		protected Object readColumn(Column column) throws SQLException {
			// The column name is ignored: each call takes the next token, so columns must be read
			// in the order the server writes them.
			return response.getValue(column.getColumnName());
		}

		protected void logRequest(String fullUrl, ColumnMap values) {
			if (DataStore.isTraceEnabled()) {
				// Fills the trace buffers inherited from TracingRowIterator.
				rowBuffer = new StringBuilder();
				traceBuffer = new StringBuilder("\"").append(fullUrl).append("\" with values ").append(values);
			}
		}
	}

	/**
	 * Parsed reply; tokens stays null until a 200 response with an "OK" body, and a body of
	 * exactly "FileNotFound" also leaves it null.
	 */
	public static class Response {
		private StringTokenizer tokens;

		protected boolean handleResponseCode(int responseCode, HttpURLConnection connection) throws DatabaseException {
			// 402 and 403 go to overridable hooks, 200 reads the body, and anything else is logged
			// and reported unhandled so execute can check for a redirect.
			switch (responseCode) {
				case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
					return handlePaymentRequired();
				case HttpURLConnection.HTTP_FORBIDDEN:
					return handleForbidden();
				case HttpURLConnection.HTTP_OK:
					return readResponse(connection);
				default:
					log.warn(this + " didn't handle HTTP response=" + responseCode);

					return false;
			}
		}

		protected boolean readResponse(HttpURLConnection connection) throws DatabaseException {

			try {
				InputStream in =connection.getInputStream();
				try {

					byte[] all = IoUtils.readBytes(in );
					String body = extractBody(all);
					boolean success = body!=null;
					if (success) {
						setTokens(body);
					}
					else {
						// A 200 whose body does not start with "OK" throws instead of returning
						// false, with the raw bytes in the message.
						throw new DatabaseException("HTTP request was not successful: " + new String(all));
					}
					return success;
					}
				finally {
					in.close();
				}
			} catch (IOException e) {
				throw new DatabaseException("Error while reading HTTP response", e);
			}

		}

		private static final String FILE_NOT_FOUND_MARKER = "FileNotFound";

		/**
		 * "OK\tA\tB" gives "A\tB", "OK" alone gives "", and "OKAY" gives null; all whitespace
		 * after "OK" is skipped, so "OK\t\tB" gives "B".
		 */
		protected String extractBody(byte[] all) throws UnsupportedEncodingException {
			if (all.length >= 2) {
				if (all[0] == 'O' && all[1] == 'K') {
					if (all.length <= 2 || Character.isWhitespace(all[2])) {
						int p = 3;
						while (p < all.length && Character.isWhitespace(all[p])) {
							++p;
						}
						if (p < all.length) {
							return new String(all, p, all.length - p, "UTF-8");
						} else {
							return "";
						}

					}
				}

			}
			return null;
		}

		protected void setTokens(String input) {
			// StringTokenizer skips empty fields, so "a\t\tb" yields "a" then "b".
			tokens = FILE_NOT_FOUND_MARKER.equals(input) ? null : new StringTokenizer(input, "\t");
		}

		/**
		 * Overridable hook; returning true makes execute return the response as handled.
		 */
		protected boolean handlePaymentRequired() {
			return false;
		}

		protected boolean handleForbidden() {
			return false;
		}

		public boolean hasNext() {
			return tokens != null && tokens.hasMoreTokens();
		}

		public String nextToken(@SuppressWarnings("unused") int index) {
			// The index is ignored; with no tokens left StringTokenizer throws
			// NoSuchElementException, so call hasNext first.
			return tokens.nextToken().trim();
		}

		public Object getValue(@SuppressWarnings("unused") String columnName) {
			return nextToken(1);
		}

		public void reset() {
			tokens = null;
		}
	}

	/**
	 * Factory interface for constructing {@link Response} objects.
	 */
	public static interface ResponseFactory {
		Response createResponse();
	}

	/**
	 * Inner class tied to its enclosing HttpDatabase, whose scriptName and resultFactory it uses.
	 */
	public class HttpTable extends BaseTable {

		public HttpTable(String tabName) {
			this(tabName, new HashSet<Column>());
		}

		public HttpTable(String tabName, Set<Column> columns) {
			super(HttpDatabase.this, tabName, columns);

		}

		public <T> Column addColumn(String colName, Class<T> columnClass, T defaultValue, int size, boolean nullable) {
			// Converts the Java class through sqlTypeOf, so an unlisted class is stored as BINARY.
			return super.addColumn(colName, sqlTypeOf(columnClass), defaultValue, size, nullable);
		}

		@Override
		public Set<Column> resolveColumns(Set<Column> newColumns) {
			// Mutates the caller's set and returns whatever columns the table does not already
			// have; the assertion expects none.
			newColumns.removeAll(getColumns());

			assert newColumns.isEmpty() : "Should not have columns to add";

			return newColumns;
		}

		@Override
		public int createTable() {
			throw new UnsupportedOperationException("create is not supported on HttpDatabase");
		}

		@Override
		public int insertRow(ColumnMap values) {
			// Inserts go through update, whose save.php call handles both insert and update.
			throw new UnsupportedOperationException("Should not occur, use update() to perform both insert and update)");
		}

		@Override
		public int update(@NonNull ColumnMap values, ValueSource filter) throws DatabaseException {

			// The filter must be a Criteria for this cast; the request goes to "save.php".
			SaveOperation operation = new SaveOperation(this, (Criteria) filter, values, "save.php");

			if (log.isTraceEnabled()) {
				log.trace(operation.toString());
			}

			// The result is 1 or 0 from whether the iterator yields a first row, not a count
			// reported by the server.
			return operation.nextRow() ? 1 : 0;
		}

		@Override
		public int removeRows(ValueSource filter) throws DatabaseException {
			// Sends no body values; the result is 1 when the reply carries at least one token and
			// 0 otherwise.
			UpdateStatement statement = new UpdateStatement(this, (Criteria) filter, "delete.php", DataStore.EMPTY_VALUES, false);
			Response result = statement.execute();

			// Returns 1 or 0 depending on whether there is a result or not
			return result.hasNext() ? 1 : 0;
		}

		@Override
		public int dropTable() {
			throw new UnsupportedOperationException("drop is not supported on HttpDatabase");
		}

		@Override
		public synchronized RowSource fetchRows(Set<? extends Columned> fields, ValueSource filter) throws DatabaseException {
			assert !fields.isEmpty() : "Should have at least one column to read";

			// The requested fields are not sent: the server chooses the columns, and they are read
			// back by position using the current scriptName.
			SaveOperation operation = new SaveOperation(this, (Criteria)filter, DataStore.EMPTY_VALUES, scriptName);

			return operation;
		}

		public Response listRows(ColumnMap filter, Criteria expression) throws DatabaseException {
			// Sends the filter map as body parameters and the expression as the query string to
			// "list.php".
			UpdateStatement statement = new UpdateStatement(this, expression, "list.php", filter, false);
			return statement.execute();
		}
	}
}
