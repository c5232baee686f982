/*
 * Sets the console level and an optional file level of the "com.garvivel" logger from system
 * properties. Each level is given as a number from 1 (error) to 6 (all). Console output defaults
 * to INFO in user mode and to OFF otherwise. File logging starts only when a file path is set and
 * its level is not OFF.
 */
package com.garvivel.product;

import com.ralmelix.util.MiscUtils;
import com.alvanex.LoggerFacade;
import com.alvanex.LoggerFacade.LogLevel;

import org.slf4j.Logger;

/** 
 * Configures the main logger according to various constraints.
 */
public class LogConfigurator {

	private static final int LEVEL_ERROR = 1;
	private static final int LEVEL_WARN = 2;
	private static final int LEVEL_INFO = 3;
	private static final int LEVEL_DEBUG = 4;
	private static final int LEVEL_TRACE = 5;
	private static final int LEVEL_ALL = 6;
	
	private LogConfigurator() {}
	
	public static void configureLogging() {
		Logger root = LoggerFacade.getLogger("com.garvivel");
		LoggerFacade.setUseParentHandlers(root, false);		

		// Console logging
		LogLevel defaultLevel = MiscUtils.isUserMode() 
				? LogLevel.INFO 
				: LogLevel.OFF;
		LoggerFacade.enableConsole(root, readLevelProperty("garvivel.log.console", defaultLevel));

		// File Logging 
		final String logFile = System.getProperty("garvivel.log.file");
		if (logFile != null) {
	     	// The file level falls back to the same default as the console.
	     	LogLevel fileLevel = readLevelProperty("garvivel.log.file.level", defaultLevel);
	     	if (fileLevel != LogLevel.OFF) {
	     		LoggerFacade.enableFile(root, logFile, fileLevel);
	     	}
		}
	}

	/**
	 * An absent or non-numeric value yields the default, so "garvivel.log.console=abc" acts as if
	 * the property were unset.
	 */
	private static LogLevel readLevelProperty(String key, LogLevel defaultValue) {
		String value = System.getProperty(key);
		try {
			return (value != null) 
					? levelFromNumber(Integer.parseInt(value))
					: defaultValue;
    	} catch (NumberFormatException e) {
    		return defaultValue;
    	}
	}

	/**
	 * Values are clamped: 9 gives ALL, 4 gives DEBUG, and 0 or any negative number gives OFF.
	 */
	private static LogLevel levelFromNumber(int level) {
		if (level >= LEVEL_ALL)
			return LogLevel.ALL;
		if (level >= LEVEL_TRACE)
			return LogLevel.TRACE;
		if (level >= LEVEL_DEBUG)
			return LogLevel.DEBUG;
		if (level >= LEVEL_INFO)
			return LogLevel.INFO;
		if (level >= LEVEL_WARN)
			return LogLevel.WARN;
		if (level >= LEVEL_ERROR)
			return LogLevel.ERROR;
		return LogLevel.OFF;
	}
}
