/*
 * Declares the logging operations that the facade forwards to whichever backend it selects, each
 * applied by logger name.
 */
package com.alvanex;

import org.slf4j.Logger;

interface LogEngine {
    void resetLogger(final Logger logger);

    void enableConsole(final Logger logger, final LoggerFacade.LogLevel level);

    void enableFile(final Logger logger, final String filename, final LoggerFacade.LogLevel level);

    void setLevel(final Logger logger, final LoggerFacade.LogLevel level);

    void setUseParentHandlers(Logger logger, boolean value);
}
