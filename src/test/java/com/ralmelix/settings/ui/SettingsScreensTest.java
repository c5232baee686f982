/*
 * Drives each settings screen through its controller and view against the shared service and
 * console: load, change, save through the view's button or the controller, then check the
 * service's own data and restart the screen to see the saved value read back. Screens are either
 * shown in a window with show, disposed after each test, or opened with ScreenTestSupport's open,
 * which also waits for loaded data. Dialogs raised by a save are answered with click on their OK
 * or Continue label while the save runs from invokeLater. Since the console and its controllers
 * outlive each test, tests that switch users switch back in a finally block.
 */
package com.ralmelix.settings.ui;

import static com.ralmelix.console.ConsoleTestSupport.click;
import static com.ralmelix.console.ConsoleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.app.client.product.update.UpdateMode;
import com.app.service.category.Category;
import com.garvivel.product.edition.UpdatePreferences;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.b.component.ComponentHandle;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.ViewController;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The settings screens of the Security tabs and the filter and custom-list screens, each driven
 * through its controller against the running service: load, change, save, reopen.
 */
public class SettingsScreensTest extends ScreenTestSupport {

    /**
     * Every window opened by show, kept so closeWindows can dispose of them after each test; it is
     * only changed inside onEdt, on the event thread.
     */
    private static final List<JFrame> frames = new ArrayList<JFrame>();

    /**
     * Adds the view to the console's controller of the type (made as the menu makes it), shows it
     * in a window as the main window shows its pages, and starts the controller.
     */
    private static <C extends ViewController> ComponentHandle<C> show(Class<C> type, BaseView view) throws Exception {
        // The controller may already have been made by the console, so a type used by several
        // tests can reach each of them as the same controller.
        ComponentHandle<C> handle = console.getOrInstantiate(type);
        onEdt(() -> {
            handle.getComponent().addView(view);
            JFrame frame = new JFrame(view.getTitle());
            frame.add(view);
            frame.setSize(700, 500);
            frame.setVisible(true);
            frames.add(frame);
            handle.start();
            view.setVisible(true);
            return null;
        });
        // Returns without waiting for data: each caller waits for its own sign that the screen has
        // loaded.
        return handle;
    }

    /**
     * Runs after each test, so windows from a failed test are closed too.
     */
    @After
    public void closeWindows() throws Exception {
        onEdt(() -> {
            for (JFrame frame : frames)
                frame.dispose();
            frames.clear();
            return null;
        });
    }

    /**
     * Stopping and starting again makes the controller read its data from the service anew; unlike
     * reopen, nothing is awaited here, so callers poll the view afterwards.
     */
    private static void restart(ComponentHandle<?> handle) throws Exception {
        onEdt(() -> {
            handle.stop();
            handle.start();
            return null;
        });
    }

    @Test
    public void filterScreenSavesTheModeAndTheCategories() throws Exception {
        FilterPage<FilterModeSettings> view = new FilterPage<FilterModeSettings>();
        ComponentHandle<FilterModeSettings> handle = show(FilterModeSettings.class, view);
        FilterModeSettings filter = handle.getComponent();
        // Both the full set of category boxes, one per Category.count, and a loaded profile are
        // needed before a box's state reflects the service.
        waitFor("categories", () -> onEdt(() -> view.categoryBoxes.size() == Category.count && filter.getCurrentProfile() != null));
        // The box at index 2 is toggled below, so its state before is kept; the service check
        // pairs that box with Category.fromCode(2).
        boolean blocked = onEdt(() -> view.categoryBoxes.get(2).isSelected());

        onEdt(() -> {
            view.categoryBoxes.get(2).doClick();
            view.getPrimaryButton().doClick();
            return null;
        });
        FilteringService service = ScreenTestSupport.service.getComponent(FilteringService.class);
        // The service component is read directly, off the event thread; the category must have
        // flipped relative to the state kept before the click.
        waitFor("saved categories", () -> service.getCurrentData().getCategories().contains(Category.fromCode(2)) != blocked);
        assertEquals(FilterSettings.FilterMode.DYNAMIC, service.getCurrentData().getFilterMode());

        // The box is put back without saving, so after the restart the flipped state can only come
        // from the service, not from the view.
        onEdt(() -> {
            view.categoryBoxes.get(2).setSelected(blocked);
            return null;
        });
        restart(handle);
        waitFor("reloaded categories", () -> onEdt(() -> view.categoryBoxes.get(2).isSelected() != blocked));
    }

    /**
     * Collects the service's stored custom-list URIs whose allowed flag equals the argument, each
     * passed through UrlFilterList.stripPattern.
     */
    private static List<String> rules(boolean allowed) {
        List<String> uris = new ArrayList<String>();
        for (UrlFilterList.UrlRule rule : service.getComponent(CustomListsManager.class).getCurrentData().getEntries())
            if (rule.getAllowed() == allowed)
                uris.add(UrlFilterList.stripPattern(rule.getUri()));
        return uris;
    }

    @Test
    public void customListsSaveTheTypedSitesAndSkipBlankLines() throws Exception {
        CustomListFeature<DomainListFeature> view = new CustomListFeature<DomainListFeature>();
        // the view's own load is awaited: the dashboard may have loaded the lists before it
        ComponentHandle<DomainListFeature> handle = open(DomainListFeature.class, view);

        // One site with a trailing slash followed by an empty and a space-only line: exactly one
        // blocked rule must reach the service.
        onEdt(() -> {
            view.secondArea.setText("games.com/\n\n  \n");
            view.getPrimaryButton().doClick();
            return null;
        });
        // The blocked list must hold one entry containing the typed site.
        waitFor("saved lists", () -> rules(false).size() == 1 && rules(false).get(0).contains("games.com"));

        restart(handle);
        // Read back, the view shows the stored site without the typed slash, ending with a
        // newline.
        waitFor("reloaded lists", () -> onEdt(() -> view.secondArea.getText().equals("games.com\n")));
    }

    @Test
    public void userChosenWithTheKeyboardIsSwitchedTo() throws Exception {
        CustomListFeature<DomainListFeature> view = new CustomListFeature<DomainListFeature>();
        DomainListFeature lists = show(DomainListFeature.class, view).getComponent();
        waitFor("lists", () -> onEdt(() -> lists.getCurrentProfile() != null));
        // The first user's key is kept so the finally block can switch back, since the controller
        // is shared with later tests.
        List<Object> first = onEdt(() -> lists.getSelectedUserKey());
        try {
            // chooseOtherUser selects index 1 when index 0 is the current user and index 0
            // otherwise, then returns that index's key.
            List<Object> other = chooseOtherUser(lists, view, first);
            assertEquals(other, onEdt(() -> lists.getSelectedUserKey()));
            // Both the combo's selected key and the loaded profile must have moved to the chosen
            // user.
            assertEquals(other, onEdt(() -> lists.getCurrentProfile().getKey()));
        } finally {
            // Runs even when an assertion fails, so later tests start from the first user.
            onEdt(() -> lists.switchUser(first));
        }
    }

    @Test
    public void eachSaveOfAnotherUserIsStoredForThatUser() throws Exception {
        CustomListFeature<DomainListFeature> view = new CustomListFeature<DomainListFeature>();
        // A new controller is added to the console here instead of taking the console's existing
        // one; open waits for its first data.
        ComponentHandle<DomainListFeature> handle = open(new DomainListFeature(), view);
        DomainListFeature lists = handle.getComponent();
        List<Object> first = onEdt(() -> lists.getSelectedUserKey());
        CustomListsManager stored = service.getComponent(CustomListsManager.class);
        // Snapshot of the first user's stored rules, compared at the end to show neither save
        // touched them.
        String firstRules = stored.getCache().get(first).getEntries().toString();
        try {
            List<Object> other = chooseOtherUser(lists, view, first);
            // Two saves in a row, each waiting for the controller's saved event; the second must
            // still go to the other user and not fall back to the first.
            save(lists, () -> view.secondArea.setText("games.com"));
            save(lists, () -> view.secondArea.setText("chat.com"));
            assertEquals(other, onEdt(() -> lists.getSelectedUserKey()));
            waitFor("second save", () -> stored.getCache().get(other).getEntries().toString().contains("chat.com"));
            assertEquals(firstRules, stored.getCache().get(first).getEntries().toString());
        } finally {
            // Switches back to the first user and then destroys the added controller, even when an
            // assertion failed.
            onEdt(() -> {
                lists.switchUser(first);
                handle.destroy();
                return null;
            });
        }
    }

    @Test
    public void updateModeIsSavedInTheService() throws Exception {
        UpdateModePage<UpdateModeSettings> view = new UpdateModePage<UpdateModeSettings>();
        ComponentHandle<UpdateModeSettings> handle = show(UpdateModeSettings.class, view);
        UpdatePreferences prefs = service.getComponent(UpdatePreferences.class);
        // Waits until the view's mode matches the mode the service holds.
        waitFor("mode", () -> onEdt(() -> view.getUpdateMode() == prefs.getSecuritySettings().getProxyState()));

        // Picks a mode different from the stored one: MANUAL becomes CHECK_ONLY, any other mode
        // becomes MANUAL.
        UpdateMode other = prefs.getSecuritySettings().getProxyState() == UpdateMode.MANUAL ? UpdateMode.CHECK_ONLY : UpdateMode.MANUAL;
        onEdt(() -> {
            selectMode(view, other);
            view.getPrimaryButton().doClick();
            return null;
        });
        // The service must hold the chosen mode before the restart, so the reloaded view is
        // compared against saved data.
        waitFor("saved mode", () -> prefs.getSecuritySettings().getProxyState() == other);
        restart(handle);
        waitFor("reloaded mode", () -> onEdt(() -> view.getUpdateMode() == other));
    }

    /**
     * Finds the mode's radio button by its label, whose key is NGAdvancedFeature. followed by 20
     * plus the mode's code; a code of 2, for example, gives NGAdvancedFeature.22. Only the
     * children of the view's second component are searched.
     */
    private static void selectMode(UpdateModePage<?> view, UpdateMode mode) {
        for (java.awt.Component c : ((java.awt.Container) view.getComponent(1)).getComponents())
            if (c instanceof javax.swing.JRadioButton && ((javax.swing.JRadioButton) c).getText()
                    .equals(BaseView.messages.getString("NGAdvancedFeature." + (20 + mode.getCode()))))
                ((javax.swing.JRadioButton) c).doClick();
    }

    /**
     * Label of the OK button that click presses in the message a save shows.
     */
    private static String ok() {
        return BaseView.messages.getString("general.ok");
    }

    @Test
    public void passwordChangeRefusesATooShortPasswordAndSavesAGoodOne() throws Exception {
        PasswordChangePanel<PasswordFeature> view = new PasswordChangePanel<PasswordFeature>();
        ComponentHandle<PasswordFeature> handle = show(PasswordFeature.class, view);
        UpdatePreferences prefs = service.getComponent(UpdatePreferences.class);
        // Kept to show that the refused password leaves the stored one unchanged.
        String before = prefs.getSecuritySettings().getPassword();

        onEdt(() -> {
            view.getCurrentPasswordField().setText("abc");
            view.getNewPasswordField().setText("abc");
            return null;
        });
        // The save is posted with invokeLater instead of onEdt because it may stop behind a modal
        // message; the test thread stays free to press OK through click.
        SwingUtilities.invokeLater(() -> handle.getComponent().performSave());
        click(ok());
        // The three-letter password must be refused: the stored password is still the one read
        // before.
        assertEquals(before, prefs.getSecuritySettings().getPassword());

        onEdt(() -> {
            view.getCurrentPasswordField().setText("newpass1");
            view.getNewPasswordField().setText("newpass1");
            return null;
        });
        SwingUtilities.invokeLater(() -> handle.getComponent().performSave());
        // The service must accept the new password before the message it raised is closed.
        waitFor("saved password", () -> prefs.isEnabledFor("newpass1"));
        click(ok());
    }

    @Test
    public void secretQuestionIsReadAndSaved() throws Exception {
        UpdatePreferences prefs = service.getComponent(UpdatePreferences.class);
        // The service is given a question and answer first, so the screen shown next must read
        // that question.
        prefs.matchesRule("What is the name of my first pet?", "rex1");
        SecretQuestionFeature<CredentialSettings> view = new SecretQuestionFeature<CredentialSettings>();
        ComponentHandle<CredentialSettings> handle = show(CredentialSettings.class, view);
        assertEquals("What is the name of my first pet?", onEdt(() -> view.getQuestion()));

        onEdt(() -> {
            view.getQuestionField().setText("In which town was I born?");
            view.getAnswerField().setText("Paris");
            return null;
        });
        SwingUtilities.invokeLater(() -> handle.getComponent().performSave());
        // Polls the service until the new question is stored, since the save runs on the event
        // thread.
        waitFor("saved question", () -> "In which town was I born?".equals(prefs.getSecuritySettings().getQuestion()));
        // The service must return true for the answer typed with the new question.
        assertTrue(prefs.removeProfile("Paris"));
        click(ok());
        restart(handle);
        assertEquals("In which town was I born?", onEdt(() -> view.getQuestion()));
    }

    @Test
    public void protectionIsTurnedOffAfterConfirmationAndOnAgain() throws Exception {
        ProtectionSettingsPanel<ProtectionController> view = new ProtectionSettingsPanel<ProtectionController>();
        ComponentHandle<ProtectionController> handle = show(ProtectionController.class, view);
        UpdatePreferences prefs = service.getComponent(UpdatePreferences.class);
        // a new service starts with the protection off
        waitFor("status", () -> onEdt(() -> view.getEnabledRadio().isEnabled() && view.getDisabledRadio().isSelected()));
        assertFalse(prefs.isRunning());
        CountDownLatch answered = new CountDownLatch(1);
        // The listener is added before the click so the answer to the change cannot be missed.
        handle.getComponent().addPropertyChangeListener(ProtectionController.protectionStatusSetKey, e -> answered.countDown());

        // Clicked through invokeLater so the test thread can keep polling the service while the
        // event thread handles the click.
        SwingUtilities.invokeLater(() -> view.getEnabledRadio().doClick());
        waitFor("protection on", () -> prefs.isRunning());
        // a change is sent once the one before it is answered
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        // applied at once: nothing is left to save or cancel
        assertFalse(onEdt(() -> view.getPrimaryButton().isEnabled() || view.getSecondaryButton().isEnabled()));

        SwingUtilities.invokeLater(() -> view.getDisabledRadio().doClick());
        // Turning protection off asks for confirmation first; click presses Continue on that
        // dialog.
        click(BaseView.messages.getString("general.continue"));
        waitFor("protection off", () -> !prefs.isRunning());
    }

    @Test
    public void configurationIsSavedUnderANameLoadedAndDeleted() throws Exception {
        ConfigurationPanel<ConfigurationPanel2> view = new ConfigurationPanel<ConfigurationPanel2>();
        ComponentHandle<ConfigurationPanel2> handle = show(ConfigurationPanel2.class, view);
        ConfigurationPanel2 configs = handle.getComponent();
        waitFor("configurations", () -> onEdt(() -> configs.getSelected() != null));
        try {
            // The save dialog's formatter must refuse the name of the default configuration with a
            // ParseException.
            view.getSaveDialog().createFormatter().stringToValue("default");
            fail("the name of the default configuration is refused");
        } catch (ParseException expected) {
        }
        // The service's filter mode is set to WHITE_LIST before saving, so the saved configuration
        // holds a mode that can be told apart later.
        FilteringService filtering = service.getComponent(FilteringService.class);
        FilterSettings filter = filtering.getCurrentData();
        filter.setFilterMode(FilterSettings.FilterMode.WHITE_LIST);
        filtering.saveEntity(filter);

        // saveConfiguration runs on the event thread while click answers the OK message it shows.
        SwingUtilities.invokeLater(() -> configs.saveConfiguration("weekend"));
        click(ok());
        // Restarting reads the configuration list from the service again, so the single entry is
        // the saved one.
        restart(handle);
        waitFor("saved configuration", () -> onEdt(() -> configs.getListModel().getSize() == 1
                && "weekend".equals(configs.getListModel().getElementAt(0))));

        // The mode is changed to NONE so that loading the configuration visibly restores
        // WHITE_LIST.
        filter = filtering.getCurrentData();
        filter.setFilterMode(FilterSettings.FilterMode.NONE);
        filtering.saveEntity(filter);
        onEdt(() -> {
            view.getRemoteList().setSelectedIndex(0);
            return null;
        });
        // Loading asks for confirmation and then reports with a message, hence Continue followed
        // by OK.
        SwingUtilities.invokeLater(() -> view.getRemoteLoadButton().doClick());
        click(BaseView.messages.getString("general.continue"));
        click(ok());
        waitFor("loaded configuration", () -> filtering.getCurrentData().getFilterMode() == FilterSettings.FilterMode.WHITE_LIST);

        // The configuration selected at index 0 is deleted with the same confirmation and message
        // as loading; the list must end empty.
        SwingUtilities.invokeLater(() -> view.getRemoteDeleteButton().doClick());
        click(BaseView.messages.getString("general.continue"));
        click(ok());
        waitFor("deleted configuration", () -> onEdt(() -> configs.getListModel().getSize() == 0));
    }

    @Test
    public void licenceScreenShowsTheStatusAndRefusesABadEmail() throws Exception {
        SerialFeature view = new SerialFeature();
        ComponentHandle<LicensePanel> handle = show(LicensePanel.class, view);
        LicensePanel licence = handle.getComponent();
        // Both the licence and its explanation must be loaded before the status is read.
        waitFor("licence", () -> onEdt(() -> licence.getLicense() != null && licence.getCurrentExplanation() != null));
        // a new install has no serial
        assertEquals(LicensePanel.unregisteredStatus, licence.getCurrentStatus());

        // A serial is typed with an email that has no at sign, so the email must be refused.
        onEdt(() -> {
            view.setEmail("not-an-address");
            view.setSerial("abcd-efgh-jkmn-pqrs-2345");
            return null;
        });
        SwingUtilities.invokeLater(() -> licence.performSave());
        click(ok());
        // After the refused save the status is still the unregistered one.
        assertEquals(LicensePanel.unregisteredStatus, licence.getCurrentStatus());
    }
}
