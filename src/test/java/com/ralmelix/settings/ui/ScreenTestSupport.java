package com.ralmelix.settings.ui;

import static com.ralmelix.console.ConsoleTestSupport.find;
import static com.ralmelix.console.ConsoleTestSupport.waitFor;

import com.b.component.AttributeStore;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;
import com.garvivel.console.ConsoleConfig;
import com.garvivel.console.ConsoleLogin;
import com.garvivel.home.HomeUtils;
import com.garvivel.product.Product;
import com.ralmelix.browser.protection.ui.ProtectionWindow;
import com.ralmelix.console.ConsoleApplication;
import com.ralmelix.console.ConsoleTestSupport;
import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.UserSelector;

import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * A settings screen against a running AdminService: the service's components started as HomeServer
 * starts them, the console launched and connected to it (users loaded), then the screen's
 * controller and view added to the console as its menu adds them.
 */
public abstract class ScreenTestSupport {

    protected static ComponentManager service;
    protected static ComponentManager console;

    @BeforeClass
    public static void startConsole() throws Exception {
        // until the command line names it (the JDK picks its macOS factory from os.name)
        System.setProperty("java.util.prefs.PreferencesFactory", "java.util.prefs.FileSystemPreferencesFactory");
        // the JDK picks its font configuration by os.name too: fonts are set up as Linux's
        String os = System.setProperty("os.name", "Linux");
        try {
            java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        } finally {
            System.setProperty("os.name", os);
        }
        service = ConsoleTestSupport.startService(ConsoleTestSupport.freePort(), "secret1");
        HomeUtils.setConsoleChecked(true);
        console = new ComponentManager(new AttributeStore());
        ConsoleApplication.launch(new String[0], Product.class, ConsoleConfig.class, console);
        waitFor("status window", () -> find(ProtectionWindow.class, null) != null);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (console != null && console.getComponent(ConsoleLogin.class).getSessionState() != null)
            console.getComponent(ConsoleLogin.class).getSessionState().closeWindow();
        if (service != null)
            service.stopAll();
    }

    /** Adds the controller with its view to the console and starts it: the screen loads its data. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected static <C extends UserSelector> ComponentHandle<C> open(C controller, BaseView view) throws Exception {
        ComponentHandle<C> handle = console.addComponent(controller);
        onEdt(() -> {
            controller.addView2(view);
            handle.start();
            return null;
        });
        waitFor("data of " + controller, () -> onEdt(() -> controller.getCurrentProfile() != null));
        return handle;
    }

    /** Stops the screen and starts it again: its data is read anew from the service. */
    @SuppressWarnings("rawtypes")
    protected static void reopen(ComponentHandle<? extends UserSelector> handle) throws Exception {
        UserSelector controller = handle.getComponent();
        Object before = onEdt(() -> {
            handle.stop();
            handle.start();
            return controller.getCurrentProfile();
        });
        waitFor("new data of " + controller, () -> onEdt(() -> controller.getCurrentProfile() != before));
    }

    public static <T> T onEdt(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }
}
