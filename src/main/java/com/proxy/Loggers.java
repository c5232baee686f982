/*
 * Holds one shared logger that the proxy classes write through.
 */
package com.proxy;

import com.alvanex.LoggerFacade;

import org.slf4j.Logger;

public class Loggers {

    public static final Logger LOG = LoggerFacade.getLogger("com.garvivel.net");

    private Loggers() {
    }
}
