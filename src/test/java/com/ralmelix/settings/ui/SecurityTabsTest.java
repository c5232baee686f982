/*
 * Opens the Security tab set in a window against the service and console that ScreenTestSupport
 * starts once for the class, then reads its tab titles and selects one. The protection page must
 * come first, and the security and updates pages must be present. Selecting the updates tab must
 * leave the UpdateModeSettings controller started.
 */
package com.ralmelix.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralmelix.ui2.BaseView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * The Security tab set as the menu opens it: its pages are made when it is created, and selecting
 * a tab starts that page's controller.
 */
public class SecurityTabsTest extends ScreenTestSupport {

    @Test
    public void securityTabsHoldTheirPagesAndStartTheSelectedOne() throws Exception {
        AdvancedFeature<SecurityTabs> view = new AdvancedFeature<SecurityTabs>();
        // The view is added to the controller before the controller is started, the same order
        // show in SettingsScreensTest uses; onEdt waits up to 20 seconds for this block on the
        // event thread.
        onEdt(() -> {
            console.getOrInstantiate(SecurityTabs.class).getComponent().addView(view);
            JFrame frame = new JFrame(view.getTitle());
            frame.add(view);
            frame.setSize(700, 500);
            frame.setVisible(true);
            console.getHandle(SecurityTabs.class).start();
            view.setVisible(true);
            return null;
        });
        List<String> titles = onEdt(() -> {
            List<String> t = new ArrayList<String>();
            for (int i = 0; i < view.getTabs().getTabCount(); i++)
                t.add(view.getTabs().getTitleAt(i));
            return t;
        });
        assertEquals(BaseView.messages.getString("console.protection"), titles.get(0));
        assertTrue(titles.contains(BaseView.messages.getString("SecurityPanel")));
        assertTrue(titles.contains(BaseView.messages.getString("NGAdvancedFeature.19")));

        // The updates tab is found by its title rather than a fixed index, since only the first
        // tab's position is asserted.
        int updates = titles.indexOf(BaseView.messages.getString("NGAdvancedFeature.19"));
        onEdt(() -> {
            view.getTabs().setSelectedIndex(updates);
            return null;
        });
        // Checked right after onEdt returned from the selection, so the controller must have been
        // started during the setSelectedIndex call itself, with no later wait.
        assertTrue(console.getHandle(UpdateModeSettings.class).isStarted());
    }
}
