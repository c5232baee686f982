package com.ralmelix.console;

import com.ralmelix.livemark.home.admin.net.ProfileFilterHandlerTest;
import com.b.component.AttributeStore;
import com.b.component.ComponentManager;
import com.b.home.AdminService;
import com.garvivel.console.ConsoleConfig;
import com.garvivel.console.ConsoleLogin;
import com.garvivel.home.HomeUtils;
import com.garvivel.product.Product;
import com.garvivel.product.edition.UpdatePreferences;
import com.ralmelix.browser.protection.ui.ProtectionWindow;
import com.ralmelix.ui2.BaseView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/**
 * The service's admin protocol started as HomeServer registers it (temporary data folder, free
 * port), and helpers that find and press the console's Swing components.
 */
public class ConsoleTestSupport {

    /** A free port whose next one is free too: the service's helper server listens there. */
    public static int freePort() throws Exception {
        while (true) {
            try (ServerSocket s = new ServerSocket(0); ServerSocket next = new ServerSocket(s.getLocalPort() + 1)) {
                return s.getLocalPort();
            } catch (IOException | IllegalArgumentException taken) {
                // try another
            }
        }
    }

    /** Starts the admin components on the port; the console reads it from garvivel.admin.port. */
    public static ComponentManager startService(int port, String password) throws Exception {
        File home = Files.createTempDirectory("console").toFile();
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("garvivel.admin.port", String.valueOf(port));
        ComponentManager manager = new ComponentManager();
        manager.setAttribute("account", "family@example.org");
        manager.setAttribute("garvivel.admin.host", "127.0.0.1");
        manager.setAttribute("garvivel.admin.port", port);
        manager.setAttribute("garvivel.server.url", "http://127.0.0.1:" + freePort() + "/");
        ProfileFilterHandlerTest.registerAdminComponents(manager);
        manager.startAll();
        manager.getComponent(UpdatePreferences.class).hasProfile(password);
        return manager;
    }

    /** Launches the console as its main does once the diagnostic has passed, and waits for its status window. */
    public static ComponentManager launchConsole() throws Exception {
        HomeUtils.setConsoleChecked(true);
        ComponentManager console = new ComponentManager(new AttributeStore());
        ConsoleApplication.launch(new String[0], Product.class, ConsoleConfig.class, console);
        waitFor("status window", () -> find(ProtectionWindow.class, null) != null);
        return console;
    }

    /** Closes the console's session window, if the console was launched and is connected. */
    public static void closeConsole(ComponentManager console) {
        if (console != null && console.getComponent(ConsoleLogin.class).getSessionState() != null)
            console.getComponent(ConsoleLogin.class).getSessionState().closeWindow();
    }

    /** Stops the admin protocol: nothing answers on the admin port any more. */
    public static void stopService(ComponentManager manager) {
        manager.getHandle(AdminService.class).stop();
    }

    /** Waits up to 20 s for the condition. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** The first showing component of the type, or with the text when given, in any window. */
    public static <T extends Component> T find(Class<T> type, String text) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                T found = find(window, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Every showing component of the type in any window. */
    public static <T extends Component> List<T> findAll(Class<T> type) {
        List<T> all = new ArrayList<T>();
        for (Window window : Window.getWindows())
            if (window.isShowing())
                collect(window, type, all);
        return all;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, List<T> all) {
        if (type.isInstance(c) && c.isShowing())
            all.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                collect(child, type, all);
    }

    private static <T extends Component> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && c.isShowing()
                && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))))
            return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Waits for the component, then runs the action on it on the event thread, without waiting. */
    public static <T extends Component> void act(final Class<T> type, final String text, final Action<T> action) throws Exception {
        waitFor(type.getSimpleName() + " " + text, () -> find(type, text) != null);
        final T c = find(type, text);
        SwingUtilities.invokeLater(() -> action.run(c));
    }

    /**
     * Waits until the view holding the component is open: its controller is started once the
     * view's dialog has told it so (a button pressed before that would close a dialog that then
     * starts again).
     */
    public static void waitOpened(final Class<? extends Component> type) throws Exception {
        waitFor(type.getSimpleName() + " opened", () -> {
            Component c = find(type, null);
            BaseView<?> view = c instanceof BaseView ? (BaseView<?>) c : (BaseView<?>) SwingUtilities.getAncestorOfClass(BaseView.class, c);
            return view != null && view.getController().getState().isStarted();
        });
    }

    /** Presses the showing button with the text. */
    public static void click(String text) throws Exception {
        act(AbstractButton.class, text, AbstractButton::doClick);
    }

    public interface Action<T> {
        void run(T component);
    }
}
