package com.ralmelix.settings.ui;

import static com.ralmelix.console.ConsoleTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;
import com.ralmelix.console.ConsoleTestSupport;
import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.UserPicturePanel;
import com.ralmelix.ui2.UserSelector;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
        console = ConsoleTestSupport.launchConsole();
        waitFor("users", () -> onEdt(() -> console.getComponent(SecurityOptionsPage.class).getServerSelection().getItems() != null));
    }

    @AfterClass
    public static void stop() throws Exception {
        ConsoleTestSupport.closeConsole(console);
        if (service != null)
            service.stopAll();
    }

    /**
     * Takes the screen's controller from the console as the menu does (the status window has
     * already made the ones it observes), adds the view and starts it: the screen loads its data.
     */
    @SuppressWarnings("rawtypes")
    protected static <C extends UserSelector> ComponentHandle<C> open(Class<C> type, BaseView view) throws Exception {
        return start(console.getOrInstantiate(type), view);
    }

    /** Adds this controller with its view to the console and starts it. */
    @SuppressWarnings("rawtypes")
    protected static <C extends UserSelector> ComponentHandle<C> open(C controller, BaseView view) throws Exception {
        return start(console.addComponent(controller), view);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static <C extends UserSelector> ComponentHandle<C> start(ComponentHandle<C> handle, BaseView view) throws Exception {
        C controller = handle.getComponent();
        Object before = onEdt(() -> {
            controller.addView(view);
            Object loaded = controller.getProfilesByKey().isEmpty() ? null : controller.getCurrentProfile();
            if (handle.isStarted())
                handle.stop();
            handle.start();
            return loaded;
        });
        waitFor("data of " + controller, () -> onEdt(() -> !controller.getProfilesByKey().isEmpty()
                && controller.getCurrentProfile() != before));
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

    /**
     * Chooses another user than the one with the given key in the view's user combo, as the
     * combo's arrow and letter keys do, and returns that user's key.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected static List<Object> chooseOtherUser(UserSelector controller, UserPicturePanel view, List<Object> current) throws Exception {
        return onEdt(() -> {
            int i = controller.keyForIndex(0).equals(current) ? 1 : 0;
            view.getUserCombo().setSelectedIndex(i);
            return controller.keyForIndex(i);
        });
    }

    /** Runs the change on the event thread, saves it and waits for the service's reply. */
    @SuppressWarnings("rawtypes")
    protected static void save(UserSelector controller, Runnable change) throws Exception {
        awaitSaved(controller, () -> {
            change.run();
            controller.performSave();
        });
    }

    /** Runs the action, which saves, on the event thread and waits for the service's reply. */
    @SuppressWarnings("rawtypes")
    protected static void awaitSaved(UserSelector controller, Runnable action) throws Exception {
        CountDownLatch saved = new CountDownLatch(1);
        PropertyChangeListener listener = event -> saved.countDown();
        controller.addPropertyChangeListener(EditableController.savedProperty, listener);
        onEdt(() -> {
            action.run();
            return null;
        });
        assertTrue("saved", saved.await(20, TimeUnit.SECONDS));
        controller.removePropertyChangeListener(EditableController.savedProperty, listener);
    }

    /** Runs the call on the event thread; fails instead of hanging, e.g. behind a modal message. */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeLater(task);
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
