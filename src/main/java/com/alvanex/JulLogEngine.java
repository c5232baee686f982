/*
 * Implements the logging-engine operations on java.util.logging by looking up the JUL logger that
 * has the same name as the given slf4j logger. Each call then adds, adjusts, removes or closes a
 * console or file handler on that JUL logger. Both kinds of handler it creates use the nested
 * formatter, which writes a level, a timestamp and a message line, plus a trace when an exception
 * is attached. After enableFile or enableConsole change the handlers, updateLevel sets the
 * logger's own level to the most verbose handler level so records still reach every handler. One
 * static date format is shared by all formatter instances and is guarded by synchronizing on it.
 */
package com.alvanex;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

class JulLogEngine implements LogEngine {

    ///// Inner Classes /////

    private static class LogFormatter extends Formatter {

        /**
         * FINE and FINEST are printed as DEBUG and TRACE to match the facade's level names, while
         * every other level keeps its JUL name. For example, a FINE record with message "x"
         * becomes "DEBUG [timestamp]: x" followed by the line separator.
         */
        @Override
        public String format(final LogRecord record) {

            // The initial capacity is only a sizing hint, and the builder grows past it when
            // needed.
            final StringBuilder sb = new StringBuilder(180);
            // the level
            final Level level = record.getLevel();
            final String levelString;
            if (level == Level.FINE)
                levelString = "DEBUG";
            else if (level == Level.FINEST)
                levelString = "TRACE";
            else
                levelString = level.getName();
            sb.append(levelString);
            sb.append(" [");

            // the timestamp
            synchronized (timestampFormat) {
                // SimpleDateFormat is not thread-safe, and this single static instance is shared
                // by every handler on every thread, so calls to it must hold its lock.
                sb.append(timestampFormat.format(new Date(record.getMillis())));
            }
            sb.append("]: ");

            // the message
            sb.append(record.getMessage());
            sb.append(LINE_SEPARATOR);

            // the stack trace if any
            final Throwable ex = record.getThrown();
            if (ex != null) {
                // Only SEVERE records get the full stack trace. At lower levels the exception's
                // toString is written on one indented "caused by" line.
                if (record.getLevel() == Level.SEVERE) {
                    final StringWriter sw = new StringWriter();
                    final PrintWriter pw = new PrintWriter(sw, true);
                    ex.printStackTrace(pw);
                    sb.append(sw.toString());
                } else {
                    sb.append("\tcaused by: ");
                    sb.append(ex);
                    sb.append(LINE_SEPARATOR);
                }
            }

            return sb.toString();
        }
    }

    ///// Member Variables /////

    private static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Translates the facade levels to JUL levels: ERROR becomes SEVERE, DEBUG becomes FINE and
     * TRACE becomes FINEST. Passing a null level makes the switch throw NullPointerException.
     */
    private static Level toJulLevel(final LoggerFacade.LogLevel level) {
        switch (level) {
            case OFF: {
                return Level.OFF;
            }
            case ERROR: {
                return Level.SEVERE;
            }
            case WARN: {
                return Level.WARNING;
            }
            case INFO: {
                return Level.INFO;
            }
            case DEBUG: {
                return Level.FINE;
            }
            case TRACE: {
                return Level.FINEST;
            }
            case ALL: {
                return Level.ALL;
            }
            default:
                return Level.OFF;
        }
    }

    /**
     * Returns the first FileHandler found on the logger, or null if there is none.
     */
    private FileHandler findFileHandler(final Logger logger) {
        FileHandler fileHandler = null;
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof FileHandler) {
                fileHandler = (FileHandler) handler;
                break;
            }
        }
        return fileHandler;
    }

    @Override
    public void enableFile(final org.slf4j.Logger logger, final String filename, final LoggerFacade.LogLevel level) {
        final Logger julLogger = Logger.getLogger(logger.getName());
        FileHandler fileHandler = findFileHandler(julLogger);
        final Level julLevel = toJulLevel(level);
        // A null filename or a level that maps to OFF disables file output, which removes and
        // closes any installed file handler.
        if ((filename != null) && (julLevel != Level.OFF)) {

            // create a file handler if none is currently installed
            if (fileHandler == null) {
                try {
                    // A limit of 0 means no size limit, a count of 1 means a single file, and true
                    // appends to an existing file. The filename is treated as a FileHandler
                    // pattern.
                    fileHandler = new FileHandler(filename, 0, 1, true);
                    fileHandler.setFormatter(new LogFormatter());
                    julLogger.addHandler(fileHandler);
                } catch (final IOException ie) {
                    // If the file cannot be opened, no handler is added and no level is set, but
                    // updateLevel below still runs.
                    ie.printStackTrace(System.err);
                }
            }
            // If a file handler is already installed, the filename argument is ignored and only
            // that handler's level changes.
            if (fileHandler != null) {
                fileHandler.setLevel(julLevel);
            }
        } else if (fileHandler != null) {
            julLogger.removeHandler(fileHandler);
            fileHandler.close();
        }
        updateLevel(julLogger);
    }

    private ConsoleHandler findConsoleHandler(final Logger logger) {
        ConsoleHandler consoleHandler = null;
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                consoleHandler = (ConsoleHandler) handler;
                break;
            }
        }
        return consoleHandler;
    }

    @Override
    public void enableConsole(final org.slf4j.Logger logger, final LoggerFacade.LogLevel level) {
        final Logger julLogger = Logger.getLogger(logger.getName());
        ConsoleHandler consoleHandler = findConsoleHandler(julLogger);
        final Level julLevel = toJulLevel(level);
        if (julLevel != Level.OFF) {
            if (consoleHandler == null) {
                consoleHandler = new ConsoleHandler();
                try {
                    consoleHandler.setEncoding("UTF-8");
                } catch (final UnsupportedEncodingException ue) {
                    // keep the handler's default encoding
                }
                consoleHandler.setFormatter(new LogFormatter());
                julLogger.addHandler(consoleHandler);
            }
            consoleHandler.setLevel(julLevel);
        } else if (consoleHandler != null) {
            julLogger.removeHandler(consoleHandler);
        }
        updateLevel(julLogger);
    }

    /**
     * Starts from OFF, which has the highest intValue, and keeps the lowest handler level it
     * finds. For example, a console handler at WARNING (900) and a file handler at FINE (500) give
     * the logger FINE. With no handlers the logger is set to OFF.
     */
    private void updateLevel(final Logger julLogger) {
        Level level = Level.OFF;
        final Handler[] handlers = julLogger.getHandlers();
        for (Handler handler : handlers) {
            final Level handlerLevel = handler.getLevel();
            if (handlerLevel.intValue() < level.intValue()) {
                level = handlerLevel;
            }
        }
        julLogger.setLevel(level);
    }

    @Override
    public void resetLogger(final org.slf4j.Logger logger) {
        final Logger julLogger = Logger.getLogger(logger.getName());
        // getHandlers returns an array, so removing handlers while looping over it does not
        // disturb the loop.
        for (Handler child : julLogger.getHandlers()) {
            julLogger.removeHandler(child);
            child.close();
        }
        julLogger.setLevel(Level.OFF);
    }

    @Override
    public void setLevel(final org.slf4j.Logger logger, final LoggerFacade.LogLevel level) {
        final Logger julLogger = Logger.getLogger(logger.getName());
        final Level julLevel = toJulLevel(level);

        // change level of logger and all its handlers
        julLogger.setLevel(julLevel);
        // Every handler gets the same level, so any earlier difference between the console and
        // file levels is lost.
        for (Handler handler : julLogger.getHandlers()) {
            handler.setLevel(julLevel);
        }
    }


    @Override
    public void setUseParentHandlers(org.slf4j.Logger logger, boolean value) {
        // When set to true, records are also passed to the handlers of parent loggers.
        Logger.getLogger(logger.getName()).setUseParentHandlers(value);
    }
}
