package com.ralmelix.console;

import static com.ralmelix.console.ConsoleTestSupport.click;
import static com.ralmelix.console.ConsoleTestSupport.act;
import static com.ralmelix.console.ConsoleTestSupport.find;
import static com.ralmelix.console.ConsoleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.b.component.ComponentManager;
import com.garvivel.console.ConsoleLogin;
import com.garvivel.product.edition.UpdatePreferences;
import com.app.swing.LabelInfo;
import com.app.swing.MessageLabel;
import com.ralmelix.browser.protection.ui.ProtectionWindow;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.ralmelix.settings.ui.DashboardPanel;
import com.ralmelix.settings.ui.DomainListFeature;
import com.ralmelix.exception.MessageException;
import com.ralmelix.ui.MainWindow;
import com.ralmelix.ui2.ViewController;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console started by ConsoleApplication.launch against a running AdminService: the status
 * window, the parent password checked by the service (a wrong one refused; three wrong ones, then
 * the answer to the secret question shown with it, a too short one refused), and the main window
 * whose menu switches the screens.
 */
public class ConsoleApplicationTest {

    private static ComponentManager service;
    private static ComponentManager console;

    @BeforeClass
    public static void startConsole() throws Exception {
        service = ConsoleTestSupport.startService(ConsoleTestSupport.freePort(), "secret1");
        service.getComponent(UpdatePreferences.class).matchesRule("Where was I born?", "Paris75");
        console = ConsoleTestSupport.launchConsole();
    }

    @AfterClass
    public static void stop() throws Exception {
        ConsoleTestSupport.closeConsole(console);
        if (service != null)
            ConsoleTestSupport.stopService(service);
    }

    private static Future<?> onEventThread(Runnable action) {
        FutureTask<Object> task = new FutureTask<Object>(action, null);
        SwingUtilities.invokeLater(task);
        return task;
    }

    /** The showing dashboard's custom-list row tells the state. */
    private static boolean dashboardShows(LabelInfo info) {
        String text = new MessageLabel(info).getText();
        return ConsoleTestSupport.findAll(MessageLabel.class).stream().anyMatch(l -> text.equals(l.getText()));
    }

    /** The showing label whose text holds the given text. */
    private static JLabel label(String text) {
        return ConsoleTestSupport.findAll(JLabel.class).stream()
                .filter(l -> l.getText() != null && l.getText().contains(text)).findFirst().orElse(null);
    }

    private static void typePassword(String password) throws Exception {
        ConsoleTestSupport.waitOpened(JPasswordField.class);
        act(JPasswordField.class, null, field -> field.setText(password));
        waitFor("password typed", () -> password.equals(new String(find(JPasswordField.class, null).getPassword())));
        click("OK");
        waitFor("password dialog closed", () -> {
            JPasswordField field = find(JPasswordField.class, null);
            return field == null || !password.equals(new String(field.getPassword()));
        });
    }

    @Test
    public void passwordCheckedByTheServiceOpensTheMainWindowAndItsMenu() throws Exception {
        ConsoleLogin login = console.getComponent(ConsoleLogin.class);
        // the console's menu actions run on the event thread, which the password dialogs block
        Future<?> refused = onEventThread(() -> login.login());
        typePassword("wrong-one");
        // the service refused it: retry or get help; help ends the login
        click("Get help");
        try {
            refused.get(20, TimeUnit.SECONDS);
            fail("a wrong password logged in");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof MessageException);
        }
        assertNull(find(MainWindow.class, null));

        // three wrong passwords, then the answer to the secret question
        Future<?> answered = onEventThread(() -> login.login());
        for (int attempt = 1; attempt <= 3; attempt++) {
            typePassword("wrong-" + attempt);
            if (attempt < 3)
                click("Retry");
        }
        // the dialog shows the question; a too short answer is refused over it, and it stays
        ConsoleTestSupport.waitOpened(JPasswordField.class);
        waitFor("question shown", () -> label("Where was I born?") != null);
        act(JPasswordField.class, null, field -> field.setText("abc"));
        click("OK");
        waitFor("short answer refused", () -> label("The answer needs at least 4 characters.") != null);
        Window warning = SwingUtilities.getWindowAncestor(label("The answer needs at least 4 characters."));
        assertTrue(SwingUtilities.getWindowAncestor(find(JPasswordField.class, null)) == warning.getOwner());
        JButton warningOk = ConsoleTestSupport.findAll(JButton.class).stream()
                .filter(b -> SwingUtilities.getWindowAncestor(b) == warning).findFirst().get();
        SwingUtilities.invokeLater(warningOk::doClick);
        waitFor("warning closed", () -> !warning.isShowing());
        typePassword("Paris75");
        answered.get(20, TimeUnit.SECONDS);
        assertTrue(login.isLoggedIn());
        login.logout();

        // changed in the service after the launch loaded it: the dashboard reads it anew
        CustomListsManager lists = service.getComponent(CustomListsManager.class);
        UrlFilterList list = lists.getCurrentData();
        list.setUse(true);
        lists.saveEntity(list);
        Future<?> accepted = onEventThread(() -> ((UserStatusController) login.getSessionState()).showMainWindow());
        typePassword("secret1");
        accepted.get(20, TimeUnit.SECONDS);
        waitFor("main window", () -> find(MainWindow.class, null) != null);
        FeatureLoader menu = console.getComponent(FeatureLoader.class);
        MainWindow<?> window = find(MainWindow.class, null);
        List<MainWindow.FeatureButton> buttons = ConsoleTestSupport.findAll(MainWindow.FeatureButton.class);
        assertEquals(8, buttons.size());
        assertEquals(menu.getHomeFeature(), menu.getCurrentMenu().getFeature());
        waitFor("dashboard", () -> dashboardShows(DashboardPanel.CUSTOM_LIST_ENABLED));
        // only the status window and the main window
        assertEquals(2, Arrays.stream(Window.getWindows()).filter(Window::isShowing).count());
        DomainListFeature domains = console.getComponent(DomainListFeature.class);
        onEventThread(() -> {
            domains.setSelected(false);
            domains.performSave();
        });
        waitFor("saved", () -> !lists.getCurrentData().isUse());
        // each entry of the menu, in its order, switches to its screen; then Security to the dashboard
        buttons.add(buttons.get(0));
        for (AbstractButton button : buttons) {
            ViewController feature = null;
            for (Map.Entry<ViewController, ? extends AbstractButton> entry : window.getFeatureButtons().entrySet())
                if (entry.getValue() == button)
                    feature = entry.getKey();
            final ViewController shown = feature;
            SwingUtilities.invokeLater(button::doClick);
            waitFor(button.getText() + " shown", () -> menu.getCurrentMenu().getFeature() == shown
                    && shown.getActiveView().isShowing());
        }
        waitFor("dashboard follows", () -> dashboardShows(DashboardPanel.CUSTOM_LIST_DISABLED));
        assertTrue(login.isLoggedIn());

        // closing the status window leaves no window displayable, so the console ends
        Window status = find(ProtectionWindow.class, null).getWindow();
        SwingUtilities.invokeLater(() -> status.dispatchEvent(new WindowEvent(status, WindowEvent.WINDOW_CLOSING)));
        waitFor("all windows closed", () -> Arrays.stream(Window.getWindows()).noneMatch(Window::isDisplayable));
    }
}
