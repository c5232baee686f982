package com.ralmelix.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.component.ComponentHandle;
import com.ralmelix.livemark.home.admin.KillerComponent;
import com.ralmelix.livemark.home.admin.net.BlockAppsSettings;

import java.io.File;

import org.junit.Test;

/**
 * The application-blocking screen: an application added from a file is saved to the service,
 * shown again after reopening, and removed again.
 */
public class ApplicationBlockControllerTest extends ScreenTestSupport {

    @Test
    public void addedApplicationIsSavedAndReadBack() throws Exception {
        AppKillerFeature view = new AppKillerFeature();
        ComponentHandle<ApplicationBlockController> handle = open(ApplicationBlockController.class, view);
        ApplicationBlockController controller = handle.getComponent();
        File app = new File("/bin/sh");

        save(controller, () -> {
            controller.addApplicationFromFile(app);
            controller.setSelected2(true);
        });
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
