package com.ralmelix.settings.ui;

import static com.ralmelix.console.ConsoleTestSupport.findAll;
import static com.ralmelix.console.ConsoleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.component.ComponentHandle;
import com.ralmelix.livemark.home.admin.KillerComponent;
import com.ralmelix.livemark.home.admin.net.BlockAppsSettings;

import java.awt.Button;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The application-blocking screen: an application chosen in the file dialog switches blocking on,
 * is saved to the service, shown again after reopening, and removed again.
 */
public class ApplicationBlockControllerTest extends ScreenTestSupport {

    @Test
    public void addedApplicationIsSavedAndReadBack() throws Exception {
        AppKillerFeature view = new AppKillerFeature();
        // held in a panel as the main window holds it: a window of its own would save when the file dialog takes the focus
        new JPanel().add(view);
        ComponentHandle<ApplicationBlockController> handle = open(ApplicationBlockController.class, view);
        ApplicationBlockController controller = handle.getComponent();
        File app = new File(Files.createTempDirectory("apps").toFile(), "Games.app");
        assertTrue(new File(app, "Contents/MacOS").mkdirs());

        // the bundle chosen in Add...'s file dialog is listed, and the box ticked at once
        SwingUtilities.invokeLater(() -> controller.showFileDialog(view));
        // the JDK's AWT dialog: the bundle's path typed as the file name (its last field), then OK
        waitFor("file dialog", () -> !findAll(Button.class).isEmpty());
        List<TextField> fields = findAll(TextField.class);
        TextField name = fields.get(fields.size() - 1);
        Button ok = findAll(Button.class).stream().filter(b -> "OK".equals(b.getLabel())).findFirst().get();
        SwingUtilities.invokeLater(() -> {
            name.setText(app.getAbsolutePath());
            ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
        });
        waitFor("box ticked", () -> onEdt(() -> view.isChecked() && controller.getTableModel().getRowCount() == 1));
        awaitSaved(controller, controller::performSave);
        KillerComponent killer = service.getComponent(KillerComponent.class);
        BlockAppsSettings saved = killer.getCurrentData();
        assertEquals(1, saved.getBlockApps().size());
        assertEquals(app.getAbsolutePath(), saved.getBlockApps().get(0).getPath());
        assertTrue(saved.isUse());

        reopen(handle);
        assertEquals(1, (int) onEdt(() -> view.getTable().getRowCount()));
        assertEquals(app.getAbsolutePath(), onEdt(() -> controller.getTableModel().getItem(0).getPath()));

        save(controller, () -> controller.removeRows(new int[] { 0 }));
        assertTrue(killer.getCurrentData().getBlockApps().isEmpty());
    }
}
