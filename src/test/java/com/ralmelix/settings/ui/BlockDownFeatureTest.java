/*
 * Tests the download-blocking screen against the service. The first test checks that there is one
 * checkbox per MIME extension group and checks the layout of a cell. It then enables the feature,
 * ticks the first group, and expects both the enabling and the tick to be in the service's data
 * and on screen after reopening. The second test switches to another user, saves a ticked group
 * there, and waits for that user's cached settings to show it. It then switches back to the first
 * user and destroys the screen.
 */
package com.ralmelix.settings.ui;

import static com.ralmelix.console.ConsoleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.mime.MimeTypes;
import com.b.component.ComponentHandle;
import com.ralmelix.livemark.home.admin.DownloadBlockerManager;
import com.ralmelix.livemark.home.admin.net.BlockDownSettings;

import java.awt.Container;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * The download-blocking screen: one checkbox per file-type group in a visible grid; enabling the
 * feature and ticking a group is saved to the service and shown again after reopening.
 */
public class BlockDownFeatureTest extends ScreenTestSupport {

    @Test
    public void tickedGroupIsSavedAndReadBack() throws Exception {
        BlockDownFeature<AdminNetPanel> view = new BlockDownFeature<AdminNetPanel>();
        ComponentHandle<AdminNetPanel> handle = open(AdminNetPanel.class, view);
        AdminNetPanel controller = handle.getComponent();
        // The screen holds exactly one checkbox for each extension group, keyed by the group's
        // name.
        assertEquals(MimeTypes.extensionGroups.size(), view.getCheckBoxes().size());
        String group = MimeTypes.extensionGroups.keySet().iterator().next();
        JCheckBox box = view.getCheckBoxes().get(group);
        Container cell = box.getParent();
        // The first component in the box's cell must be a JLabel, and its text must be 15
        // characters long.
        assertEquals(15, ((JLabel) cell.getComponent(0)).getText().length());
        // The grid holding the cells must ask for at least 30 pixels of height, so it is visibly
        // laid out.
        assertTrue(cell.getParent().getPreferredSize().height >= 30);

        // The feature's own checkbox is switched on and saved first. The group tick is then saved
        // separately and awaited.
        save(controller, () -> view.getCheckBox().doClick());
        awaitSaved(controller, box::doClick);
        BlockDownSettings saved = service.getComponent(DownloadBlockerManager.class).getCurrentData();
        assertTrue(saved.isUse());
        // The saved entries must contain one for this group that is marked blocked.
        assertTrue(saved.getBlockDownEntries().stream().anyMatch(e -> group.equals(e.getFileType()) && e.getBlocked()));

        reopen(handle);
        // After reopening, the feature is on and the group's box is both enabled and ticked.
        assertTrue(onEdt(() -> view.isChecked() && box.isEnabled() && box.isSelected()));
    }

    @Test
    public void groupTickedForAnotherUserIsSavedForThatUser() throws Exception {
        BlockDownFeature<AdminNetPanel> view = new BlockDownFeature<AdminNetPanel>();
        ComponentHandle<AdminNetPanel> handle = open(new AdminNetPanel(), view);
        AdminNetPanel controller = handle.getComponent();
        // The current user's key is kept so that the finally block can switch back to it, and
        // later tests start from the same user.
        List<Object> first = onEdt(() -> controller.getSelectedUserKey());
        String group = MimeTypes.extensionGroups.keySet().iterator().next();
        try {
            List<Object> other = chooseOtherUser(controller, view, first);
            save(controller, () -> view.getCheckBox().doClick());
            awaitSaved(controller, view.getCheckBoxes().get(group)::doClick);
            DownloadBlockerManager stored = service.getComponent(DownloadBlockerManager.class);
            // The tick is saved under the other user's key, which is only read from the manager's
            // cache, so the test polls until it appears.
            waitFor("ticked group", () -> stored.getCache().get(other).getBlockDownEntries().stream()
                    .anyMatch(e -> group.equals(e.getFileType()) && e.getBlocked()));
        } finally {
            // Switching back and destroying the screen run on the event thread whether or not the
            // steps above passed.
            onEdt(() -> {
                controller.switchUser(first);
                handle.destroy();
                return null;
            });
        }
    }
}
