package com.base.platform.browser;

import java.io.File;

/**
 * Told about each browser profile directory that the message queue finds.
 */
public interface BrowserEventListener {

    void onDirectoryFound(File directory);
}
