/*
 * Logs every reported profile directory at debug level, without remembering which directories were
 * already seen.
 */
package com.garvivel.livemark.browser;

import com.base.platform.browser.BrowserEventListener;
import com.garvivel.core.CoreResources;

import java.io.File;

import org.slf4j.Logger;

/**
 * Logs the browser profile directories the message queue reports.
 */
public class DefaultBrowserEventHandler implements BrowserEventListener {

    protected static final Logger log = CoreResources.logger;

    @Override
    public void onDirectoryFound(File directory) {
        // A directory that is reported twice is logged twice.
        log.debug("browser profile directory found: {}", directory);
    }
}
