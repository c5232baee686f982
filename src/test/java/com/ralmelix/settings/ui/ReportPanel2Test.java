/*
 * Tests the report screen against the service's report data. Each test empties the report, logs
 * visits through the update preferences, opens the screen and reads the counts for row 0, always
 * on the event thread. The tests check the per-column counts, the Clear action, the column layout
 * when isConsoleEnabled is false, and that Block on a visited host's popup saves that host to the
 * custom blocked list. The list screen is opened first so that its save can be awaited.
 */
package com.ralmelix.settings.ui;

import static com.ralmelix.console.ConsoleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.component.ComponentHandle;
import com.garvivel.product.edition.UpdatePreferences;
import com.ralmelix.livemark.home.admin.CustomListsManager;
import com.ralmelix.livemark.home.admin.ReportingService;
import com.ralmelix.livemark.home.admin.net.ReportingData;
import com.ralmelix.livemark.home.admin.net.UrlFilterList;

import java.net.URI;
import java.net.URL;
import java.util.Calendar;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.Test;

/**
 * The report screen: visits logged by the service are counted per period, and Clear empties the
 * user's report in the service.
 */
public class ReportPanel2Test extends ScreenTestSupport {

    /**
     * Reads the cell on the event thread, because the table's model is updated there.
     */
    private static int count(ReportPanel view, int row, int column) throws Exception {
        return onEdt(() -> (Integer) view.getTable().getValueAt(row, column));
    }

    @Test
    public void reportCountsTheVisitsAndClearEmptiesIt() throws Exception {
        // The report is emptied first, so the counts cover only the visits logged by this test.
        service.getComponent(ReportingService.class).clear(null);
        UpdatePreferences prefs = service.getComponent(UpdatePreferences.class);
        prefs.logVisit(new URL("http://blocked.example/a"), true);
        prefs.logVisit(new URL("http://allowed.example/b"), false);
        prefs.logVisit(new URL("http://allowed.example/c"), false);
        // a visit of the same day one year ago is not today's
        ReportingService reports = service.getComponent(ReportingService.class);
        ReportingData data = reports.getCurrentData();
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        // An entry dated one year back is added and saved directly, so it is present in the data
        // but must fall outside row 0's counts.
        data.addEntry("http://old.example/", true, yearAgo.getTimeInMillis());
        reports.saveEntity(data);

        ReportPanel view = new ReportPanel();
        ComponentHandle<ReportPanel2> handle = open(ReportPanel2.class, view);
        // Row 0 counts the three visits logged above: 3 in column 0, 2 in column 1 and 1 in column
        // 2. The year-old entry appears in none of them.
        assertEquals(3, count(view, 0, 0));
        assertEquals(2, count(view, 0, 1));
        assertEquals(1, count(view, 0, 2));

        onEdt(() -> {
            // The Clear action is called with a null event.
            handle.getComponent().getClearAction().actionPerformed(null);
            return null;
        });
        // Clearing is not immediate, so the test polls until the total reaches 0. It then checks
        // that the service's entries are empty, and that they stay empty after reopening.
        waitFor("cleared report", () -> count(view, 0, 0) == 0);
        assertTrue(reports.getCurrentData().getEntries().isEmpty());
        reopen(handle);
        assertEquals(0, count(view, 0, 0));
    }

    @Test
    public void withoutTheAllowedColumnTheSecondColumnCountsBlockedVisits() throws Exception {
        service.getComponent(ReportingService.class).clear(null);
        UpdatePreferences prefs = service.getComponent(UpdatePreferences.class);
        prefs.logVisit(new URL("http://blocked.example/x"), true);
        prefs.logVisit(new URL("http://allowed.example/y"), false);
        ReportPanel view = new ReportPanel();
        // With isConsoleEnabled false the table has two columns. Of the two visits, 2 appear in
        // column 0 and the single blocked visit in column 1.
        open(new ReportPanel2() {
            @Override
            public boolean isConsoleEnabled() {
                return false;
            }
        }, view);
        JTable table = view.getTable();
        assertEquals(2, (int) onEdt(table::getColumnCount));
        assertEquals(2, count(view, 0, 0));
        assertEquals(1, count(view, 0, 1));
    }

    @Test
    public void blockingAVisitedHostAddsItToTheBlockedList() throws Exception {
        // held in a panel as the main window holds it: a window of its own would save the lists when it loses the focus
        CustomListFeature<DomainListFeature> listView = new CustomListFeature<DomainListFeature>();
        new JPanel().add(listView);
        // The list screen is opened so that the Block action's save can be awaited on its
        // controller.
        ComponentHandle<DomainListFeature> lists = open(DomainListFeature.class, listView);
        service.getComponent(ReportingService.class).clear(null);
        service.getComponent(UpdatePreferences.class).logVisit(new URL("http://games.com/page"), false);
        ReportPanel view = new ReportPanel();
        open(ReportPanel2.class, view);
        JMenuItem block = onEdt(() -> {
            // Selecting row 0, column 1 fills the details list. Its first entry is then selected
            // and the popup is shown, so the popup's items exist and name that entry's host.
            view.getTable().changeSelection(0, 1, false, false);
            JList list = view.getDetailsPane().getList();
            list.setSelectedIndex(0);
            view.getDetailsPane().getPopupMenu().show(list, 0, 0);
            return (JMenuItem) view.getDetailsPane().getPopupMenu().getComponent(0);
        });
        assertEquals("Block games.com", block.getText());
        awaitSaved(lists.getComponent(), block::doClick);
        UrlFilterList saved = service.getComponent(CustomListsManager.class).getCurrentData();
        assertTrue(saved.isUse());
        // A different path on games.com is also blocked, so the saved rule applies to the whole
        // host, and saving it switched the list on.
        assertTrue(saved.isBlocked(URI.create("http://games.com/other")));
    }
}
