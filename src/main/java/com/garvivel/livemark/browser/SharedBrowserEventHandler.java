package com.garvivel.livemark.browser;

import com.base.platform.browser.BrowserEventListener;
import com.garvivel.core.CoreResources;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;

/**
 * The one handler shared by every dispatcher: it logs each browser profile directory once,
 * whichever queue reported it.
 */
public class SharedBrowserEventHandler implements BrowserEventListener {

    protected static final Logger log = CoreResources.logger;

    private static final SharedBrowserEventHandler instance = new SharedBrowserEventHandler();

    private final Set<File> directories = new CopyOnWriteArraySet<File>();

    public static SharedBrowserEventHandler getInstance() {
        return instance;
    }

    @Override
    public void onDirectoryFound(File directory) {
        if (directories.add(directory))
            log.info("browser profile directory: {}", directory);
    }
}
