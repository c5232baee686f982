/*
 * Gives static access to slf4j loggers and forwards configuration calls to one LogEngine, which is
 * chosen once when the class is initialized.
 */
package com.alvanex;

import com.ralmelix.exception.FormattedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerFacade {
    public static final String ROOT_PACKAGE = "com.garvivel";

    /**
     * Each constant carries a severity from 0 (OFF) to 6 (ALL), and the value grows with
     * verbosity.
     */
    public enum LogLevel {
        OFF(0),
        ERROR(1),
        WARN(2),
        INFO(3),
        DEBUG(4),
        TRACE(5),
        ALL(6);

        LogLevel(int severity) {
            this.severity = severity;
        }

        public int getSeverity() {
            return severity;
        }

        private final int severity;
    }


    private static LogEngine engine;


    static {
        final String logfactoryClass = LoggerFactory.getILoggerFactory().getClass().getCanonicalName();
        // A factory class name ending in "LoggerContext" selects the logback engine. That engine
        // is loaded by reflection, so this class has no compile-time reference to it.
        if (logfactoryClass.endsWith("LoggerContext")) {
            // slf4j with logback
            try {
                final Class cls = Class.forName("com.garvivel.logging.LogbackImpl");
                engine = (LogEngine) cls.newInstance();
            } catch (Exception e) {
                // Throwing from the static initializer makes class initialization fail with
                // ExceptionInInitializerError, so the facade cannot be used afterwards.
                throw new FormattedException("Logger engine initialization failed", e);
            }
        } else {
            // slf4j with jdk14
            assert logfactoryClass.endsWith("JDK14LoggerFactory");
            engine = new JulLogEngine();
        }
    }


    private LoggerFacade() {
    }

    public static void resetLogger(final Logger logger) {
        engine.resetLogger(logger);
    }

    public static Logger getLogger(final Class clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    public static Logger getLogger(final Package pkg) {
        return LoggerFactory.getLogger(pkg.getName());
    }

    public static Logger getLogger(final String name) {
        return LoggerFactory.getLogger(name);
    }

    public static void enableConsole(final Logger logger, final LogLevel level) {
        engine.enableConsole(logger, level);
    }

    public static void enableFile(final Logger logger, final String filename, final LogLevel level) {
        engine.enableFile(logger, filename, level);
    }

    public static void setUseParentHandlers(final Logger logger, final boolean value) {
        engine.setUseParentHandlers(logger, value);
    }


}
