/*
 * Drives the stand-alone application dialog end to end. It runs main on a thread of its own and
 * finds the dialog it opens. It waits for the list to fill with three applications, checks that
 * the rows are striped, selects the second row and clicks Add. A security manager turns main's
 * closing System.exit into an exception that ends that thread, so the test can join it and compare
 * what main printed with the dialog's selection.
 */
package com.ralmelix.settings.ui;

import static com.ralmelix.console.ConsoleTestSupport.find;
import static com.ralmelix.console.ConsoleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ralmelix.livemark.home.admin.net.FileTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The stand-alone application dialog: main shows its three applications and prints the one picked.
 */
public class AppListDialogTest {

    @Test
    public void mainPrintsThePickedApplication() throws Exception {
        // the JDK picks its font configuration by os.name: fonts are set up as Linux's
        String os = System.setProperty("os.name", "Linux");
        // The font list is loaded while os.name is swapped, so the font setup is fixed before the
        // property is put back.
        try {
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        } finally {
            System.setProperty("os.name", os);
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // main blocks until a choice is made and then exits. It therefore runs off the test
        // thread, and the SecurityException that the exit check throws simply ends this thread.
        Thread main = new Thread(() -> {
            try {
                AppListDialog.main(new String[0]);
            } catch (SecurityException exited) {
            }
        });
        try {
            System.setOut(new PrintStream(printed, true));
            main.start();
            // The dialog is created asynchronously, so the test polls for it before reading its
            // layout.
            waitFor("dialog", () -> find(AppListDialog.class, null) != null);
            AppListDialog dialog = find(AppListDialog.class, null);
            Container panel = dialog.getContentPane();
            // The list sits in the scroll pane in the content pane's CENTER region, and the
            // buttons panel sits in its SOUTH region.
            JList list = (JList) ((JScrollPane) ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER))
                    .getViewport().getView();
            // The list may first appear empty or disabled, so the test waits until it is enabled
            // and holds exactly three entries.
            waitFor("three applications", () -> list.isEnabled() && list.getModel().getSize() == 3);
            assertEquals("Maps", ((FileTag) list.getModel().getElementAt(1)).getPath());
            // rows are striped
            assertNotEquals(ScreenTestSupport.onEdt(() -> background(list, 0)), ScreenTestSupport.onEdt(() -> background(list, 1)));
            // The selection is made on the event thread, so it is in place before Add reads it.
            ScreenTestSupport.onEdt(() -> {
                list.setSelectedIndex(1);
                return null;
            });
            // main ends with System.exit, which this test must survive
            System.setSecurityManager(new SecurityManager() {
                // An empty checkPermission allows everything else, so only exiting is refused.
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            // Only the JButton labelled Add is clicked. The click is queued with invokeLater so
            // that it runs on the event thread while this thread goes on to join main.
            JPanel buttons = (JPanel) ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
            for (Component button : buttons.getComponents())
                if (button instanceof JButton && "Add".equals(((JButton) button).getText()))
                    SwingUtilities.invokeLater(((JButton) button)::doClick);
            // The join waits up to 20 seconds. If main has not finished by then, the assertions
            // below run anyway and fail on the missing output.
            main.join(20000);
            // The picked entry, whose path is Maps, is named pkg:Maps.
            assertEquals("pkg:Maps", dialog.getSelected().get(0).getName());
            // main prints exactly the toString of the dialog's selection, and surrounding
            // whitespace is ignored.
            assertEquals(dialog.getSelected().toString(), printed.toString().trim());
        } finally {
            // System.out and the security manager are restored even when the test fails, so later
            // tests keep their output and can exit normally.
            System.setOut(out);
            System.setSecurityManager(null);
        }
    }

    /**
     * Renders a row as neither selected nor focused, so the stripe colour is the only thing that
     * can differ between two rows.
     */
    private static Color background(JList list, int row) {
        return list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(row), row, false, false)
                .getBackground();
    }
}
