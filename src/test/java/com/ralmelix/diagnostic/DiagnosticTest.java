package com.ralmelix.diagnostic;

import static com.ralmelix.console.ConsoleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.b.component.AttributeStore;
import com.b.component.ComponentManager;
import com.garvivel.home.HomeUtils;
import com.ralmelix.console.ConsoleApplication;
import com.ralmelix.console.ConsoleTestSupport;
import com.ralmelix.livemark.home.ProxyConfig;

import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The first-run diagnostic as ConsoleApplication.isSetupComplete runs it: its window, its checks
 * against a running AdminService (which can, then cannot, reach its outside server), then against
 * none.
 */
public class DiagnosticTest {

    private static final ExecutorService background = Executors.newCachedThreadPool();

    @AfterClass
    public static void stop() {
        background.shutdownNow();
    }

    /** This run's diagnostic window, once open: a closing window of an earlier run may still show. */
    private static Window window(ComponentManager console) {
        Diagnostic diagnostic = console.getComponent(Diagnostic.class);
        return diagnostic == null || !diagnostic.hasViews() ? null : SwingUtilities.getWindowAncestor(diagnostic.getActiveView());
    }

    /** Runs the diagnostic until its window tells the summary and enables its OK, presses it, and returns the diagnostic once its window is gone. */
    private static Diagnostic runDiagnostic(boolean expectedOutcome, String expectedSummary) throws Exception {
        HomeUtils.setConsoleChecked(false);
        final ComponentManager console = new ComponentManager(new AttributeStore());
        console.setAttribute(ProxyConfig.CLASS_NAME, ProxyConfig.load("livemark.cfg"));
        Future<Boolean> complete = background.submit(() -> ConsoleApplication.isSetupComplete(console));
        waitFor("summary " + expectedSummary, () -> {
            if (complete.isDone())
                complete.get();
            for (JLabel label : ConsoleTestSupport.findAll(JLabel.class))
                if (label.getText() != null && label.getText().contains(expectedSummary)
                        && SwingUtilities.getWindowAncestor(label) == window(console))
                    return true;
            return false;
        });
        Diagnostic diagnostic = console.getComponent(Diagnostic.class);
        Window window = window(console);
        JButton ok = ((DiagnosticPage.ResultsWindow) window).getController().getButton();
        waitFor("diagnostic finished", ok::isEnabled);
        SwingUtilities.invokeLater(ok::doClick);
        assertEquals(expectedOutcome, complete.get(20, TimeUnit.SECONDS));
        // once OK's action is over, its window is let go, or it would keep the console alive
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(window.isDisplayable());
        return diagnostic;
    }

    private static Diagnostic.CheckResult result(Diagnostic diagnostic, int row) {
        return (Diagnostic.CheckResult) diagnostic.getResultsModel().getValueAt(row, 1);
    }

    @Test
    public void checksPassWithTheServiceRunningAndFailWithoutItsInternetOrWithoutIt() throws Exception {
        ComponentManager service = ConsoleTestSupport.startService(ConsoleTestSupport.freePort(), "secret1");
        Diagnostic diagnostic;
        try {
            // the service's outside server, a local port that accepts connections
            try (ServerSocket internet = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                service.setAttribute("garvivel.server.url", "http://127.0.0.1:" + internet.getLocalPort() + "/");
                diagnostic = runDiagnostic(true, "The diagnostic is over.");
            }
            assertTrue(diagnostic.isPassed());
            assertEquals(4, diagnostic.getResultsModel().getRowCount());
            for (int row = 0; row < 4; row++)
                assertEquals(Diagnostic.CheckResult.OK, result(diagnostic, row));

            // nothing answers there any more: the external connection check fails with its message
            service.setAttribute("garvivel.server.url", "http://127.0.0.1:" + ConsoleTestSupport.freePort() + "/");
            diagnostic = runDiagnostic(false, "The service cannot reach the Internet.");
            assertEquals(3, diagnostic.getResultsModel().getRowCount());
            assertEquals(Diagnostic.CheckResult.OK, result(diagnostic, 1));
            assertEquals(Diagnostic.CheckResult.FAILED, result(diagnostic, 2));
            // a failed run leaves its connection open (the console exits at once); close it first
            DiagnosticClient.getInstance().stop();
        } finally {
            ConsoleTestSupport.stopService(service);
        }

        // nothing listens on the admin port any more: the connection check fails with its message
        diagnostic = runDiagnostic(false, "The console cannot connect to the service.");
        assertFalse(diagnostic.isPassed());
        assertEquals(2, diagnostic.getResultsModel().getRowCount());
        assertEquals(Diagnostic.CheckResult.OK, result(diagnostic, 0));
        assertEquals(Diagnostic.CheckResult.FAILED, result(diagnostic, 1));
        waitFor("diagnostic window closed", () -> ConsoleTestSupport.find(DiagnosticPage.class, null) == null);
    }
}
