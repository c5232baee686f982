/*
 * Builds the console's Swing menu bar and shows its standard dialogs, all through static methods.
 * A single ConsoleApplication is stored by setConsole and read both when actions fire and when
 * menus are built. Menus created before it is set therefore lack the preferences and filter-test
 * entries, and their about and advanced actions do nothing. The shared uninstall, quit and about
 * actions are created once at class initialisation with labels from the console resources, while
 * console-bound items are made fresh for each menu bar. Help opens a bundled resource when one
 * exists and an online address otherwise.
 */
package com.ralmelix.console;

import com.ralmelix.exception.FormattedException;
import com.app.swing.IconLoader;
import com.app.swing.LocaleSettings;
import com.app.swing.MessageDialog;
import com.app.swing.UiUtils;
import com.jalnedor.resources.ResourceManager;
import com.store.platform.OperatingSystem;
import com.app.client.console.support.ConsoleSupport;
import com.garvivel.console.ConsoleResources;
import com.garvivel.home.HomeUtils;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import jni.com.garvivel.os.NativeUtils;
import jni.com.garvivel.os.OSUtils;

import org.slf4j.Logger;

public class MenuFactory {
    protected static final Logger LOG = ConsoleResources.logger;
    protected static final ResourceManager messages = ConsoleResources.resources;

    /**
     * Null until setConsole is called. Each action checks it when fired, so the same shared
     * actions work both before and after it is set.
     */
    private static ConsoleApplication console;

    private MenuFactory() {
    }


    private static JSeparator createSeparator() {
        final JSeparator separator = new JSeparator();
        separator.setForeground(Color.lightGray);
        return separator;
    }

    /**
     * The label is read from the resources once, when the class is initialised.
     */
    private static AbstractAction uninstallAction = new AbstractAction(
            messages.getString("menu.item.uninstall")) {
        public void actionPerformed(ActionEvent e) {
            try {
                // Only macOS gets the app bundle; every other system family looks for the
                // executable name in the install directory.
                final String uninstaller = NativeUtils.getSystemFamily() == OperatingSystem.MacOS ? "Uninstaller.app"
                        : "uninst.exe";
                final File f = new File(HomeUtils.getInstallDir(), uninstaller);
                if (f.exists()) {
                    HomeUtils.launchApplication(f);
                } else {
                    // Thrown inside the try, so a missing uninstaller ends up in the same error
                    // dialog as a launch failure.
                    throw new FormattedException(f.getAbsolutePath()
                            + " does not exist");
                }
            } catch (Exception ex) {
                showError(ex);
            }
        }
    };

    private static AbstractAction quitAction = new AbstractAction(
            messages.getString("menu.item.quit")) {
        public void actionPerformed(ActionEvent e) {
            // Without a console there is nothing to shut down, so the process exits with status 0.
            if (console != null) {
                console.stop();
            } else {
                System.exit(0);
            }
        }
    };

    private static AbstractAction aboutAction = new AbstractAction(messages.getString("menu.item.about")) {
        public void actionPerformed(ActionEvent e) {
            // Does nothing until setConsole has been called.
            if (console != null) {
                console.about();
            }
        }
    };

    public static JMenuBar createMenuBar() {
        // Still builds a menu bar with a null console; see createToolsMenu for which items that
        // leaves out.
        if (console == null) {
            LOG.warn("Menu not initialized. Send minimal items");
        }
        final JMenuBar menus = buildMenuBar(console);
        return menus;
    }

    public static void setWindowIcon(Window window) {
        // Only Windows sets an icon, and only for a JFrame when the cached icon is found. macOS is
        // left unchanged and other families are logged.
        switch (NativeUtils.getSystemFamily()) {
            case Windows:
                final ImageIcon image = IconLoader.getCachedIcon("appicone");
                if (image != null && window instanceof JFrame) {
                    ((JFrame) window).setIconImage(image.getImage());
                }
                break;
            case MacOS:
                break;
            default:
                LOG.warn("Unsupported OS type={}", NativeUtils.getSystemFamily());
                break;
        }
    }

    public static void setConsole(final ConsoleApplication console) {
        MenuFactory.console = console;
    }

    public static void openHelp() {
        final String helpKey = messages.getString("help.filename");
        // The help file name from the resources is resolved from the classpath root; a null URL
        // means it is not bundled.
        final URL resource = MenuFactory.class.getResource("/" + helpKey);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Resource for \"" + helpKey + "\" is " + resource);
        }
        if (resource != null) {
            OSUtils.openURL(resource.toExternalForm());
        } else {
            OSUtils.openURL(messages.getString("help.online.url"));
        }
    }

    /**
     * Each call returns a new action with mnemonic O, which does nothing until a console is set.
     */
    public static Action createAdvancedAction() {
        final AbstractAction action = new AbstractAction(messages.getString("menu.item.advanced.short")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (console != null) {
                    console.preferences();
                }
            }
        };
        action.putValue(Action.MNEMONIC_KEY, (int) 'O');
        return action;
    }

    private static JMenuBar buildMenuBar(final ConsoleApplication console) {
        final JMenuBar menuBar = new JMenuBar();

        LocaleSettings.applyOrientation(menuBar);
        menuBar.add(createToolsMenu(console));
        menuBar.add(createHelpMenu());
        return menuBar;
    }

    private static JMenu createToolsMenu(final ConsoleApplication console) {
        final JMenu menu = new JMenu(messages.getString("menu.tools.windows"));
        menu.setMnemonic('t');
        // With a console the menu reads: preferences, separator, filter test, separator,
        // uninstall, then separator and quit. Without a console it starts with a separator before
        // uninstall.
        if (console != null) {
            JMenuItem item = new JMenuItem(new AbstractAction(messages.getString("menu.item.advanced")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    console.preferences();
                }
            });
            LocaleSettings.applyOrientation(item);
            item.setBorder(UiUtils.createEmptyBorder(4, 4, 4, 4));
            menu.add(item);
            menu.add(createSeparator());
        }

        if (console != null) {
            JMenuItem item = new JMenuItem(new AbstractAction(messages.getString("menu.item.filter-test")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    console.openTestsUrl();
                }
            });
            LocaleSettings.applyOrientation(item);
            item.setBorder(UiUtils.createEmptyBorder(4, 4, 4, 4));
            menu.add(item);
        }
        menu.add(createSeparator());
        {
            JMenuItem item = new JMenuItem(uninstallAction);
            LocaleSettings.applyOrientation(item);
            item.setBorder(UiUtils.createEmptyBorder(4, 4, 4, 4));
            menu.add(item);
        }
        // ConsoleSupport may return null here, in which case quit and its separator are left out.
        final JMenuItem menuItemQuit = ConsoleSupport
                .createItem(quitAction);
        if (menuItemQuit != null) {
            menu.add(createSeparator());
            menu.add(menuItemQuit);
        }
        return menu;
    }

    private static JMenu createHelpMenu() {
        JMenu menu = new JMenu(messages.getString("menu.help"));
        menu.setMnemonic('e');

        {
            JMenuItem item = new JMenuItem(new AbstractAction(messages.getString("menu.item.help")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MenuFactory.openHelp();
                }
            });
            LocaleSettings.applyOrientation(item);
            item.setBorder(UiUtils.createEmptyBorder(4, 4, 4, 4));
            menu.add(item);
        }
        // The about entry is optional in the same way; when present, its action still does nothing
        // until a console is set.
        final JMenuItem menuItemAbout = ConsoleSupport
                .createOptionalItem(aboutAction);
        if (menuItemAbout != null) {
            menu.add(createSeparator());
            menu.add(menuItemAbout);
        }
        return menu;
    }

    private static void showError(final Exception ex) {
        // Shown with a null parent and a fixed English title; the message is the exception's
        // toString.
        MessageDialog.showError(
                "Unexpected error", ex.toString(), messages
                        .getString("general.ok"), null);
    }

    /**
     * The two overloads differ only in the body text: the resource default or the caller's string.
     */
    public static void showSaveSettingsDialog(final JFrame frame) {
        MessageDialog.showInformation(
                messages.getString("general.save.settings.title"),
                messages.getString("general.save.settings.description"),
                messages.getString("general.ok"), frame);
    }

    public static void showSaveSettingsDialog(final String text,
                                              final JFrame frame) {
        MessageDialog.showInformation(
                messages.getString("general.save.settings.title"), text,
                messages.getString("general.ok"), frame);
    }

    public static void showErrorDialog(final String title, final String message, final JFrame frame) {
        MessageDialog.showError(title, message,
                messages.getString("general.ok"), frame);
    }

    /**
     * Passes the resource description as the message to showSettingsError, which adds the resource
     * title and OK label.
     */
    public static void showDefaultSettingsError(final JFrame frame) {
        showSettingsError(
                messages.getString("general.error.settings.description"), frame);
    }

    public static void showSettingsError(final String message,
                                         final JFrame frame) {
        MessageDialog.showError(
                messages.getString("general.error.settings.title"), message,
                messages.getString("general.ok"), frame);
    }
}
