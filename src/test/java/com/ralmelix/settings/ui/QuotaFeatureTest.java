/*
 * Tests the schedule screen, which has two checkboxes and two tables. The first test reads both
 * settings' starting states and flips the slots checkbox. It then flips the quota checkbox, clears
 * one slot and sets one day's quota to 90, and expects these changes in the schedule and quota
 * data that the service saved. After reopening, it expects the same values on screen and at least
 * one content change in the day-name list. The second test checks that a selected slot cell
 * renders with a line border.
 */
package com.ralmelix.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.b.component.ComponentHandle;
import com.ralmelix.livemark.home.admin.QuotaTracker;
import com.ralmelix.livemark.home.admin.TimeRestrictionManager;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.border.LineBorder;

import org.junit.Test;

/**
 * The allowed-hours and daily-quota screen: each checkbox switches its own setting, and a blocked
 * slot and a day's quota are saved to the service and shown again after reopening.
 */
public class QuotaFeatureTest extends ScreenTestSupport {

    @Test
    public void slotsAndQuotaAreSavedAndReadBack() throws Exception {
        TimeQuotaFeature<QuotaFeature> view = new TimeQuotaFeature<QuotaFeature>();
        ComponentHandle<QuotaFeature> handle = open(QuotaFeature.class, view);
        QuotaFeature controller = handle.getComponent();
        // The assertions compare against these starting values, so the test holds whether each
        // setting starts on or off.
        boolean slotsOn = onEdt(() -> controller.getCurrentProfile().isUse());
        boolean quotaOn = onEdt(() -> controller.getCurrentProfile().getConnectTime().isUse());

        // the slots checkbox switches the allowed hours only, the quota checkbox the quota only
        onEdt(() -> {
            // Clicking the slots checkbox must flip only the profile's use flag and leave the
            // connect-time flag unchanged.
            view.getCheckBox().doClick();
            return null;
        });
        assertEquals(!slotsOn, onEdt(() -> controller.getCurrentProfile().isUse()));
        assertEquals(quotaOn, onEdt(() -> controller.getCurrentProfile().getConnectTime().isUse()));
        // A single save carries three edits: the quota switch, slot column 3 of view row 0
        // cleared, and 90 entered as view row 0's quota.
        save(controller, () -> {
            view.getEnableCheckBox().doClick();
            view.getTable().setValueAt(false, 0, 3);
            view.getQuotaTable().setValueAt(90, 0, 0);
        });
        assertEquals(!quotaOn, onEdt(() -> controller.getCurrentProfile().getConnectTime().isUse()));

        // View row 0 is turned into its model row, which is the index of the day in the saved
        // lists, so the check still holds if the table's rows are not in model order.
        int day = onEdt(() -> view.model.toModelRow(0));
        ScheduleSettings saved = service.getComponent(TimeRestrictionManager.class).getCurrentData();
        assertEquals(!slotsOn, saved.isUse());
        // Slot 3 is off and slot 4 is still on, so only the edited slot changed.
        assertFalse(saved.getDayList().get(day).get(3));
        assertTrue(saved.getDayList().get(day).get(4));
        assertEquals(Integer.valueOf(90), saved.getConnectTime().getConnectTimeList().get(day));
        // The quota switch also reaches the QuotaTracker's data, not just the connect time inside
        // the schedule settings.
        assertEquals(!quotaOn, service.getComponent(QuotaTracker.class).getCurrentData().isUse());

        // the day names beside the table follow its data as it is read again
        AtomicInteger dayChanges = new AtomicInteger();
        onEdt(() -> {
            // The day names are the JList shown as the row header of the table's scroll pane.
            JScrollPane pane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, view.getTable());
            ((JList) pane.getRowHeader().getView()).getModel().addListDataListener(new ListDataListener() {
                public void intervalAdded(ListDataEvent e) {
                }

                public void intervalRemoved(ListDataEvent e) {
                }

                // Only contentsChanged is counted, and reopening must fire it at least once as the
                // table's data is read again.
                public void contentsChanged(ListDataEvent e) {
                    dayChanges.incrementAndGet();
                }
            });
            return null;
        });
        reopen(handle);
        assertEquals(Boolean.FALSE, onEdt(() -> view.getTable().getValueAt(0, 3)));
        assertTrue(dayChanges.get() > 0);
        assertEquals(90, (int) onEdt(() -> (Integer) view.getQuotaTable().getValueAt(0, 0)));
        assertEquals(!slotsOn, onEdt(() -> view.getCheckBox().isSelected()));
        assertEquals(!quotaOn, onEdt(() -> view.getEnableCheckBox().isSelected()));
    }

    @Test
    public void selectedSlotIsBordered() throws Exception {
        TimeQuotaFeature<QuotaFeature> view = new TimeQuotaFeature<QuotaFeature>();
        open(QuotaFeature.class, view);
        JTable table = view.getTable();
        // Renders cell (0,1) as selected but not focused, which must give it a LineBorder.
        JComponent cell = onEdt(() -> (JComponent) table.getCellRenderer(0, 1)
                .getTableCellRendererComponent(table, Boolean.TRUE, true, false, 0, 1));
        assertTrue(cell.getBorder() instanceof LineBorder);
    }
}
