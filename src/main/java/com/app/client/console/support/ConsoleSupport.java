package com.app.client.console.support;

import com.app.swing.LocaleSettings;
import com.app.swing.UiUtils;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Console start-up settings and the menu items of the application actions (Quit, About).
 */
public class ConsoleSupport {

    private ConsoleSupport() {
    }

    /**
     * Sets the console's locale: orientation and digits of every component.
     */
    public static void initialize(Locale locale) {
        LocaleSettings.initialize(locale);
    }

    /**
     * @return the menu item of a required application action
     */
    public static JMenuItem createItem(Action action) {
        JMenuItem item = new JMenuItem(action);
        LocaleSettings.applyOrientation(item);
        item.setBorder(UiUtils.createEmptyBorder(4, 4, 4, 4));
        return item;
    }

    /**
     * @return the menu item of an optional application action
     */
    public static JMenuItem createOptionalItem(Action action) {
        return createItem(action);
    }
}
