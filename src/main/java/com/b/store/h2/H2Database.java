/*
 * Runs the SQL store on an embedded H2 database. It builds the JDBC URL from a base path plus
 * cipher, file-lock and trace options, and the connection password from getPassword and
 * getPasswordPrefix. Subclasses turn on encryption, compression or another location by overriding
 * getCipher, getCompression, getPassword and getBasePath. The database can be exported and
 * imported with H2's SCRIPT and RUNSCRIPT files, or as text whose ";"-ended statements pass
 * through translate on export and reverse on import.
 */
package com.b.store.h2;

import com.ralmelix.util.MiscUtils;

import app.annotation.NonNull;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public abstract class H2Database extends SqlDatabase {

    private String charset;

    /**
     * The system property whose value is the database base path, without the file extension.
     */
    public static final String FILE_PROPERTY = DEFAULT_STORE_PACKAGE + ".file";

    private static final String SEPARATOR = ";";
    private static final String ESCAPE = "@@";

    @Override
    public String getSearchPattern() {
        return SEPARATOR;
    }
    @Override
    public String getReplacement() {
        return ESCAPE;
    }

    @Override
    protected String readDriverClass() {
        return "org.h2.Driver";
    }

    @Override
    public String toString() {
        return "H2 Relational Database at " + readUrl();
    }

    @Override
    protected String readUrl() {
        // Example: base path /data/db, cipher AES, outside user mode gives
        // "jdbc:h2:/data/db;CIPHER=AES;FILE_LOCK=NO;TRACE_LEVEL_FILE=0;TRACE_LEVEL_SYSTEM_OUT=0".
        // A null base path is written as the text null.
        String url = "jdbc:h2:" + getBasePath();
        url += cipherOption();
        url += fileLockOption();
        url += traceOption();
        return url;
    }

    private String cipherOption() {
        String cipher = getCipher();
        return cipher != null ? (SEPARATOR + "CIPHER=" + cipher) : "";
    }

    private String traceOption() {
        // The trace file is always off, and tracing to standard output is level 1 only in user
        // mode.
        return SEPARATOR + "TRACE_LEVEL_FILE=0"
                + SEPARATOR + "TRACE_LEVEL_SYSTEM_OUT=" + (MiscUtils.isUserMode() ? 1 :
                0);
    }

    private String fileLockOption() {
        // Outside user mode, H2 file locking is turned off, and in user mode H2's default lock
        // applies.
        return MiscUtils.isUserMode() ? ""
                : SEPARATOR + "FILE_LOCK=NO";
    }

    protected String getCipher() {
        return null;
    }

    protected String getBasePath() {
        return System.getProperty(FILE_PROPERTY);
    }

    protected File getDatabaseFile() {
        final String basePath = getBasePath();
        // Returns null without a base path, and shouldRecreate calls exists() on this result.
        return basePath != null ? new File(basePath + ".h2.db") : null;
    }

    protected String getPassword() {
        return null;
    }

    @Override
    protected String readPassword() {
        // With a cipher, H2 reads the password as the file password, a space, then the user
        // password. Example: password "k" and an empty prefix give "k ". With no password, only
        // the prefix is used.
        String result = getPasswordPrefix();
        String password = getPassword();
        if (password != null) {
            result = password + " " + result;
        }
        return result;
    }

    protected abstract String getPasswordPrefix();

    /**
     * Export the database structure and data to an SQL script.
     *
     * @param filename the script file to export to
     * @return the file where the database was exported
     */
    @Override
    public File exportDatabase(@NonNull String filename) throws DatabaseException {
        // DROP makes the script drop objects before it creates them. Single quotes in the name are
        // doubled for the SQL literal, so it's.sql becomes 'it''s.sql'.
        StringBuilder sql = new StringBuilder("SCRIPT");
        sql.append(" DROP");
        sql.append(" TO '" + filename.replace("'", "''") + "'");

        // The options are added in the order COMPRESSION, CIPHER with PASSWORD, then CHARSET.
        appendCompression(sql);
        appendCipher(sql);
        appendCharset(sql);

        String query = sql.toString();

        log.trace(traceMessage(query));
        PreparedStatement ps = prepare(query, DataStore.EMPTY_VALUES.values());

        try {
            try {
                // The statement writes the file, and the result set is only closed before the File
                // for the given name is returned.
                ResultSet rs = ps.executeQuery();
                try {
                    return new File(filename);
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Could not export database", e);
        }
    }

    @Override
    public String getScript() throws DatabaseException {
        // Without TO, SCRIPT returns the script as rows, one statement per row.
        final String statement = "SCRIPT";
        if (log.isTraceEnabled())
            log.trace(traceMessage(statement));
        PreparedStatement ps = prepare(statement, DataStore.EMPTY_VALUES.values());
        String eol = "\n";

        // Starts with the drop-all statement, so importing this text first removes all existing
        // objects.
        StringBuilder s = new StringBuilder(getDropAllStatement() + getSearchPattern() + eol);
        try {
            try {
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        String sql = rs.getString(1);
                        assert sql.endsWith(getSearchPattern());
                        // Each row's trailing ";" is cut before translate and added back after it.
                        // Example: "CREATE TABLE T(ID INT);" is translated without the ";" and
                        // then written as the result plus ";" and a new line.
                        sql = sql.substring(0, sql.length() - getSearchPattern().length());

                        sql = translate(sql);

                        s.append(sql + getSearchPattern()).append(eol);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Could not export database", e);
        }
        return s.toString();
    }

    public String getDropAllStatement() {
        return "DROP ALL OBJECTS";
    }

    /**
     * Import the database from the given script, executing it statement by statement.
     *
     * @param text the script content to import
     * @return the total count of updated rows
     */
    @Override
    public int importDatabase(@NonNull final String text) throws DatabaseException {
        // StringTokenizer treats each character of the pattern as a delimiter and skips empty
        // tokens. Each piece between ";" goes through reverse and runs on its own.
        StringTokenizer tokenizer = new StringTokenizer(text, getSearchPattern());
        int result = 0;
        try {
            Statement s = getConnection().createStatement();
            try {
                while (tokenizer.hasMoreTokens()) {
                    String sql = tokenizer.nextToken();
                    sql = reverse(sql);
                    // Update counts are summed. A failure stops the loop, and statements that
                    // already ran are not rolled back here.
                    result += s.executeUpdate(sql);
                }
            } finally {
                s.close();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Could not import database", e);
        }
        return result;
    }


    private void appendCipher(final StringBuilder sb) {
        // Adds only when a cipher is set, and uses getPassword alone, not the combined
        // readPassword text.
        if (getCipher() != null) {
            sb.append(" CIPHER ").append(getCipher());
            sb.append(" PASSWORD ").append("'" + getPassword() + "'");
        }
    }

    @Override
    public int importScript(@NonNull final File file) throws DatabaseException {
        // Uses the absolute path with quotes doubled, and the same option order as the export, so
        // a script exported here can be read back.
        StringBuilder sql = new StringBuilder("RUNSCRIPT FROM '" + file.getAbsolutePath().replace("'", "''") + "'");
        appendCompression(sql);
        appendCipher(sql);
        appendCharset(sql);

        String statement = sql.toString();
        log.trace(traceMessage(statement));
        PreparedStatement s = prepare(statement, DataStore.EMPTY_VALUES.values());

        int result = 0;
        try {
            try {
                // The update count is returned as the number of imported statements.
                result = s.executeUpdate();
            } finally {
                s.close();
            }
        } catch (SQLException e) {
            throw new DatabaseException("Could not import database", e);
        }
        if (log.isDebugEnabled())
            log.debug("Imported " + result + " statements");
        return result;
    }

    private void appendCharset(final StringBuilder sql) {
        // No CHARSET clause is added when no charset is set.
        if (charset != null) {
            sql.append(" CHARSET '" + charset + "'");
        }
    }

    private void appendCompression(final StringBuilder sql) {
        String compression = getCompression();
        if (compression != null) {
            sql.append(" COMPRESSION " + compression);
        }
    }

    protected String getCompression() {
        return null;
    }

    @Override
    protected boolean shouldRecreate(boolean databaseCorrupted) {
        boolean result = false;
        if (databaseCorrupted) {
            File file = getDatabaseFile();
            if (file.exists()) {
                result = file.delete();
                if (!result) {
                    log.warn("Could not delete " + file);
                }
            } else {
                result = true;
                log.warn("File does not exist: " + file);
            }
        }
        return result;
    }


}
