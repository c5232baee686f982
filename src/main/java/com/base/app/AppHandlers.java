/*
 * Installs desktop handlers for the quit, about and preferences items. Each setter first checks
 * that the desktop supports the action, then registers an anonymous handler. That handler calls
 * the target's no-argument method by reflection through invoke, which logs failures instead of
 * throwing them into the desktop's event handling.
 */
package com.base.app;

import com.jalnedor.common.Foundation;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.lang.reflect.Method;

/**
 * Binds the application menu's quit, about and preferences items to methods of a target. Where
 * the desktop has no such items the call does nothing.
 */
public final class AppHandlers {

    private AppHandlers() {
    }

    public static void setStopHandler(final Object target, final Method method) {
        if (isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            Desktop.getDesktop().setQuitHandler(new QuitHandler() {
                @Override
                public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
                    // the target's stop decides how the application ends
                    response.cancelQuit();
                    // The quit is cancelled before the method runs, so a target method that fails
                    // or returns leaves the application running.
                    invoke(target, method);
                }
            });
        }
    }

    public static void setAboutHandler(final Object target, final Method method) {
        if (isSupported(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler(new AboutHandler() {
                @Override
                public void handleAbout(AboutEvent e) {
                    invoke(target, method);
                }
            });
        }
    }

    public static void setPreferencesHandler(final Object target, final Method method) {
        if (isSupported(Desktop.Action.APP_PREFERENCES)) {
            Desktop.getDesktop().setPreferencesHandler(new PreferencesHandler() {
                @Override
                public void handlePreferences(PreferencesEvent e) {
                    invoke(target, method);
                }
            });
        }
    }

    /**
     * Desktop support is checked first because Desktop.getDesktop throws
     * UnsupportedOperationException on platforms without a desktop.
     */
    private static boolean isSupported(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    private static void invoke(Object target, Method method) {
        try {
            // setAccessible lets non-public methods be bound; invoke passes no arguments, so a
            // method that takes parameters fails with an exception and is only logged.
            method.setAccessible(true);
            method.invoke(target);
        } catch (Exception e) {
            // Catching Exception also covers InvocationTargetException, which wraps whatever the
            // target method threw.
            Foundation.LOG.error("application menu handler failed", e);
        }
    }
}
