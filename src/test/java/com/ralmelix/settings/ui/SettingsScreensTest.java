package com.ralmelix.settings.ui;

import static com.ralmelix.console.ConsoleTestSupport.click;
import static com.ralmelix.console.ConsoleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.client.product.update.UpdateMode;
import com.app.service.category.Category;
import com.garvivel.product.edition.UpdatePreferences;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.DownloadBlockerManager;
import com.ralmelix.livemark.home.admin.net.BlockDownSettings;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;
import com.b.component.ComponentHandle;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.ViewController;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The settings screens of the Security tabs and the filter and custom-list screens, each driven
 * through its controller against the running service: load, change, save, reopen.
 */
public class SettingsScreensTest extends ScreenTestSupport {

    private static final List<JFrame> frames = new ArrayList<JFrame>();

    /**
     * Adds the view to the console's controller of the type (made as the menu makes it), shows it
     * in a window as the main window shows its pages, and starts the controller.
     */
    private static <C extends ViewController> ComponentHandle<C> show(Class<C> type, BaseView view) throws Exception {
        ComponentHandle<C> handle = console.getOrInstantiate(type);
        onEdt(() -> {
            handle.getComponent().addView2(view);
            JFrame frame = new JFrame(view.getTitle());
            frame.add(view);
            frame.setSize(700, 500);
            frame.setVisible(true);
            frames.add(frame);
            handle.start();
            view.setVisible(true);
            return null;
        });
        return handle;
    }

    @After
    public void closeWindows() throws Exception {
        onEdt(() -> {
            for (JFrame frame : frames)
                frame.dispose();
            frames.clear();
            return null;
        });
    }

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
        waitFor("categories", () -> onEdt(() -> view.categoryBoxes.size() == Category.count && filter.getCurrentProfile() != null));
        boolean blocked = onEdt(() -> view.categoryBoxes.get(2).isSelected());

        onEdt(() -> {
            view.categoryBoxes.get(2).doClick();
            view.getPrimaryButton().doClick();
            return null;
        });
        FilteringService service = ScreenTestSupport.service.getComponent(FilteringService.class);
        waitFor("saved categories", () -> service.getCurrentData().getCategories().contains(Category.fromCode(2)) != blocked);
        assertEquals(FilterSettings.FilterMode.DYNAMIC, service.getCurrentData().getFilterMode());

        onEdt(() -> {
            view.categoryBoxes.get(2).setSelected(blocked);
            return null;
        });
        restart(handle);
        waitFor("reloaded categories", () -> onEdt(() -> view.categoryBoxes.get(2).isSelected() != blocked));
    }

    @Test
    public void updateModeIsSavedInTheService() throws Exception {
        UpdateModePage<UpdateModeSettings> view = new UpdateModePage<UpdateModeSettings>();
        ComponentHandle<UpdateModeSettings> handle = show(UpdateModeSettings.class, view);
        UpdatePreferences prefs = service.getComponent(UpdatePreferences.class);
        waitFor("mode", () -> onEdt(() -> view.getUpdateMode() == prefs.getSecuritySettings().getProxyState()));

        UpdateMode other = prefs.getSecuritySettings().getProxyState() == UpdateMode.MANUAL ? UpdateMode.CHECK_ONLY : UpdateMode.MANUAL;
        onEdt(() -> {
            selectMode(view, other);
            view.getPrimaryButton().doClick();
            return null;
        });
        waitFor("saved mode", () -> prefs.getSecuritySettings().getProxyState() == other);
        restart(handle);
        waitFor("reloaded mode", () -> onEdt(() -> view.getUpdateMode() == other));
    }

    private static void selectMode(UpdateModePage<?> view, UpdateMode mode) {
        for (java.awt.Component c : ((java.awt.Container) view.getComponent(1)).getComponents())
            if (c instanceof javax.swing.JRadioButton && ((javax.swing.JRadioButton) c).getText()
                    .equals(BaseView.messages2.getString("NGAdvancedFeature." + (20 + mode.getCode()))))
                ((javax.swing.JRadioButton) c).doClick();
    }

    private static String ok() {
        return BaseView.messages2.getString("general.ok");
    }

    @Test
    public void passwordChangeRefusesATooShortPasswordAndSavesAGoodOne() throws Exception {
        PasswordChangePanel<PasswordFeature> view = new PasswordChangePanel<PasswordFeature>();
        ComponentHandle<PasswordFeature> handle = show(PasswordFeature.class, view);
        UpdatePreferences prefs = service.getComponent(UpdatePreferences.class);
        String before = prefs.getSecuritySettings().getPassword();

        onEdt(() -> {
            view.getCurrentPasswordField().setText("abc");
            view.getNewPasswordField().setText("abc");
            return null;
        });
        SwingUtilities.invokeLater(() -> handle.getComponent().performSave());
        click(ok());
        assertEquals(before, prefs.getSecuritySettings().getPassword());

        onEdt(() -> {
            view.getCurrentPasswordField().setText("newpass1");
            view.getNewPasswordField().setText("newpass1");
            return null;
        });
        SwingUtilities.invokeLater(() -> handle.getComponent().performSave());
        waitFor("saved password", () -> "newpass1".equals(prefs.getSecuritySettings().getPassword()));
        click(ok());
    }

    @Test
    public void secretQuestionIsReadAndSaved() throws Exception {
        UpdatePreferences prefs = service.getComponent(UpdatePreferences.class);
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
        waitFor("saved question", () -> "In which town was I born?".equals(prefs.getSecuritySettings().getQuestion()));
        assertEquals("Paris", prefs.getSecuritySettings().getAnswer());
        click(ok());
        restart(handle);
        assertEquals("In which town was I born?", onEdt(() -> view.getQuestion()));
    }

    @Test
    public void protectionIsTurnedOffAfterConfirmationAndOnAgain() throws Exception {
        ProtectionSettingsPanel<ProtectionController> view = new ProtectionSettingsPanel<ProtectionController>();
        show(ProtectionController.class, view);
        UpdatePreferences prefs = service.getComponent(UpdatePreferences.class);
        // a new service starts with the protection off
        waitFor("status", () -> onEdt(() -> view.getEnabledRadio().isEnabled() && view.getDisabledRadio().isSelected()));
        assertFalse(prefs.isRunning());

        SwingUtilities.invokeLater(() -> view.getEnabledRadio().doClick());
        waitFor("protection on", () -> prefs.isRunning());

        SwingUtilities.invokeLater(() -> view.getDisabledRadio().doClick());
        click(BaseView.messages2.getString("general.continue"));
        waitFor("protection off", () -> !prefs.isRunning());
    }

    private static Boolean blocked(String fileType) {
        for (BlockDownSettings.BlockDownEntry entry : service.getComponent(DownloadBlockerManager.class).getCurrentData().getBlockDownEntries())
            if (entry.getFileType().equals(fileType))
                return entry.getBlocked();
        return null;
    }

    @Test
    public void downloadBlockingSavesEachCheckedGroup() throws Exception {
        BlockDownFeature<AdminNetPanel> view = new BlockDownFeature<AdminNetPanel>();
        ComponentHandle<AdminNetPanel> handle = show(AdminNetPanel.class, view);
        waitFor("groups", () -> onEdt(() -> handle.getComponent().getCurrentProfile() != null));
        String group = onEdt(() -> view.getCheckBoxes().keySet().iterator().next());
        boolean before = onEdt(() -> view.getCheckBoxes().get(group).isSelected());

        onEdt(() -> {
            if (!view.getCheckBox().isSelected())
                view.getCheckBox().doClick();
            JCheckBox box = view.getCheckBoxes().get(group);
            assertTrue(box.isEnabled());
            box.doClick();
            return null;
        });
        waitFor("saved group", () -> Boolean.valueOf(!before).equals(blocked(group)));
        restart(handle);
        waitFor("reloaded group", () -> onEdt(() -> view.getCheckBoxes().get(group).isSelected() != before));
    }

    @Test
    public void licenceScreenShowsTheStatusAndRefusesABadEmail() throws Exception {
        SerialFeature view = new SerialFeature();
        ComponentHandle<LicensePanel> handle = show(LicensePanel.class, view);
        LicensePanel licence = handle.getComponent();
        waitFor("licence", () -> onEdt(() -> licence.getLicense() != null && licence.getCurrentExplanation() != null));
        // a new install has no serial
        assertEquals(LicensePanel.unregisteredStatus, licence.getCurrentStatus());

        onEdt(() -> {
            view.setEmail("not-an-address");
            view.setSerial("abcd-efgh-jkmn-pqrs-2345");
            return null;
        });
        SwingUtilities.invokeLater(() -> licence.performSave());
        click(ok());
        assertEquals(LicensePanel.unregisteredStatus, licence.getCurrentStatus());
    }
}
