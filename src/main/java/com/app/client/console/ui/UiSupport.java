package com.app.client.console.ui;

import java.awt.BorderLayout;
import java.awt.Window;

/**
 * Console-wide window helpers.
 */
public class UiSupport {

    private UiSupport() {
    }

    /**
     * Repaints every open window of the console, on the service's "refresh" notification.
     */
    public static void refresh() {
        for (Window window : Window.getWindows()) {
            if (window.isDisplayable())
                window.repaint();
        }
    }

    /**
     * @return the constraint of the banner column in the main window's header
     */
    public static Object contentConstraint() {
        return BorderLayout.CENTER;
    }
}
