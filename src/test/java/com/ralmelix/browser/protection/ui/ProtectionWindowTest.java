/*
 * Starts an admin service and a console once for the whole class and drives the console's Swing
 * windows by their labels. The first test suspends protection for the proposed duration and then
 * restores it, checking both the window's mode and the unprotection duration the service holds.
 * The second test opens the About dialog from the menu bar and looks for the edition in its
 * labels. Both tests share one service and one console, started before them and closed after them.
 */
package com.ralmelix.browser.protection.ui;

import static com.ralmelix.console.ConsoleTestSupport.click;
import static com.ralmelix.console.ConsoleTestSupport.find;
import static com.ralmelix.console.ConsoleTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.b.component.ComponentManager;
import com.garvivel.product.edition.UpdatePreferences;
import com.ralmelix.browser.protection.ui.ProtectionController.ProtectionMode;
import com.ralmelix.console.ConsoleTestSupport;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.settings.ui.FilterModeSettings;
import com.ralmelix.ui2.EditableController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's protection status window against a running AdminService: unprotect for a
 * duration, then protect again, with the service's filter settings following.
 */
public class ProtectionWindowTest {

    /**
     * Static because both tests use the same running service and console.
     */
    private static ComponentManager service;
    private static ComponentManager console;

    @BeforeClass
    public static void startConsole() throws Exception {
        // The service listens on a free port with the given password; the console is launched
        // after the service is set up.
        service = ConsoleTestSupport.startService(ConsoleTestSupport.freePort(), "secret1");
        // protection on, as the first run's diagnostic leaves it
        service.getComponent(UpdatePreferences.class).setStatus2(true);
        console = ConsoleTestSupport.launchConsole();
    }

    @AfterClass
    public static void stop() throws Exception {
        ConsoleTestSupport.closeConsole(console);
        // The service is null if startup failed before it was assigned, and then only the console
        // is closed.
        if (service != null)
            ConsoleTestSupport.stopService(service);
    }

    /**
     * The mode comes from the controller of the open protection window.
     */
    private static ProtectionMode mode() {
        return ((ProtectionController<?>) find(ProtectionWindow.class, null).getController()).getProtectionMode();
    }

    /**
     * The duration is counted in seconds, so 10 minutes is 600 and protection on is 0.
     */
    private static Integer serviceDuration() {
        return service.getComponent(FilteringService.class).getCurrentData().getUnprotectionDuration();
    }

    @Test
    public void unprotectsForADurationThenProtectsAgain() throws Exception {
        waitFor("protected", () -> mode() == ProtectionMode.PROTECTED);
        CountDownLatch saved = new CountDownLatch(1);
        // The latch opens at the first save the filter mode settings report.
        console.getComponent(FilterModeSettings.class).addPropertyChangeListener(EditableController.savedProperty, e -> saved.countDown());

        click("Unprotect");
        // the duration dialog proposes 10 minutes
        click("Suspend");
        // 10 minutes from the dialog shows up as 600 at the service.
        waitFor("service unprotected for 10 minutes", () -> Integer.valueOf(600).equals(serviceDuration()));
        waitFor("temporarily unprotected", () -> mode() == ProtectionMode.UNPROTECTED_TEMPORARILY);
        waitFor("status shown", () -> find(ProtectionWindow.class, null).getStatusLabel().getText().contains("Temporarily unprotected"));

        // a save is sent once the one before it is answered
        assertTrue(saved.await(20, TimeUnit.SECONDS));
        // Protecting again must bring the service's duration back to 0.
        click("Protect");
        waitFor("service protected", () -> Integer.valueOf(0).equals(serviceDuration()));
        waitFor("protected again", () -> mode() == ProtectionMode.PROTECTED);
    }

    @Test
    public void helpMenuShowsTheAboutDialogWithTheEdition() throws Exception {
        // Every item of every menu is checked, and each one named "About..." is clicked.
        ConsoleTestSupport.act(JMenuBar.class, null, bar -> {
            for (int i = 0; i < bar.getMenuCount(); i++)
                for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                    JMenuItem item = bar.getMenu(i).getItem(j);
                    if (item != null && "About...".equals(item.getText()))
                        item.doClick();
                }
        });
        waitFor("about dialog", () -> find(AboutPanel.class, null) != null);
        // The edition is read from the dialog's controller and must appear as "Version " followed
        // by it in some label.
        String edition = find(AboutPanel.class, null).getController().getStatus();
        waitFor("edition shown", () -> {
            for (JLabel label : ConsoleTestSupport.findAll(JLabel.class))
                if (label.getText() != null && label.getText().contains("Version " + edition))
                    return true;
            return false;
        });
        // The dialog has to be open before its OK button is clicked.
        ConsoleTestSupport.waitOpened(AboutPanel.class);
        click("OK");
        waitFor("about dialog closed", () -> find(AboutPanel.class, null) == null);
    }
}
