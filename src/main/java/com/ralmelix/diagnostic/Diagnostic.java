/*
 * Runs the diagnostic checks in turn and keeps their results for the page. create starts
 * DiagnosticClient and queues four checks, start sends the first, and each check answers through
 * the DiagnosticListener callbacks. A pass without warning sends the next check. A warning, a
 * failure or the end of the list stops the client and fires FINISHED on STATUS_PROPERTY.
 * awaitCompletion lets another thread wait until signalCompletion is called.
 */
package com.ralmelix.diagnostic;

import com.ralmelix.exception.MessageException;
import com.ralmelix.ui2.ViewController;
import com.ralmelix.livemark.home.ProxyConfig;
import com.b.component.ComponentManager;
import com.app.annotation.ResourceKey;
import com.app.swing.LabelInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

import javax.swing.Icon;
import javax.swing.table.DefaultTableModel;

public class Diagnostic extends ViewController<DiagnosticPage> implements DiagnosticListener {
  private boolean finish(boolean passed) {
    this.passed = passed;
    boolean result = passed;
    firePropertyChange(Diagnostic.STATUS_PROPERTY, null, DiagnosticState.FINISHED);
    return result;
  }
  public enum DiagnosticState {
    NOT_STARTED, RUNNING, FINISHED;
  }
  /**
   * Starts true and can only turn false, through a warning or a failure.
   */
  private boolean passed = true;
  public enum CheckResult {
    NOT_PERFORMED(DiagnosticPage.NOT_PERFORMED_LABEL), 
    OK(DiagnosticPage.OK_LABEL), 
    WARNING(DiagnosticPage.WARNING_LABEL), 
    FAILED(DiagnosticPage.FAILED_LABEL);
    
    CheckResult(LabelInfo messageLabel) {
      this.messageLabel = messageLabel;
    }
    public LabelInfo getLabel() {
      return messageLabel;
    }
    private LabelInfo messageLabel;
  }
  /**
   * Null when the client failed to start, which start treats as an immediate failure.
   */
  private Iterator<DiagnosticCheck> checks;
  private ResultsModel resultsModel;

  
  public boolean isPassed() {
    return passed;
  }
  
  public DefaultTableModel getResultsModel() {
    return resultsModel;
  }
  
  @Override
  public void create(ComponentManager manager) {
    super.create(manager);
    firePropertyChange(STATUS_PROPERTY, null, DiagnosticState.NOT_STARTED);
    ProxyConfig proxyConfig = (ProxyConfig)manager.getAttribute(ProxyConfig.CLASS_NAME);
    String adminHost = proxyConfig.getAdminHost();
    int adminPort = proxyConfig.getAdminPort();
    // The page's table needs resultsModel even when the client fails to start; checks is
    // assigned only when the client starts without an IOException.
    resultsModel = new ResultsModel();
    try {
      DiagnosticClient.startClient();
      // Checks run in this order; the last two send over the connection DiagnosticClient stores
      // once the admin check connects.
      List<DiagnosticCheck> list = new ArrayList<DiagnosticCheck>();
      list.add(new ServiceStartedCheck());
      list.add(new AdminConnectCheck(adminHost, adminPort));
      list.add(new ExternConnectCheck());
      list.add(new ProxySetCheck());

      checks = list.iterator();
    }
    catch(IOException e) {
      log.error("diagnostic failure", e);
    }
  }
  
  @Override
  public synchronized void start() {
    super.start();

    firePropertyChange(Diagnostic.STATUS_PROPERTY, null, DiagnosticState.RUNNING);
    if (checks == null) finish(false);
    else runNext();
  }
  
  
  // Blocks until signalCompletion is called.
  public void awaitCompletion() {
    try {
      // The semaphore starts with no permits; a release made before this call is kept, so the wait
      // then returns at once.
      completionSignal.acquire();
    } catch (InterruptedException e) {
      throw new MessageException("Interrupted while waiting for diagnostic results");
    }
  }
  
  public void signalCompletion() {
    completionSignal.release();
  }
  
  /**
   * Does nothing when no checks remain; start calls it only when checks is non-null.
   */
  public void runNext() {
    if (checks.hasNext()) {
      send(checks.next());
    }
  }
  
  static LabelInfo createMessage(@ResourceKey String key, String suffix, Icon icon) {
    return LabelInfo.create("", "", suffix, icon, messages.getString(key));
  }
  
  @Override
  public void onCheckResult(int index, boolean warning) {
    // A warning row is still shown, but onCheckFinished then stops the chain.
    passed = passed && !warning;
    CheckResult result = warning ? CheckResult.WARNING : CheckResult.OK;
    for(DiagnosticPage view: views) {
      view.setResultAt(index, result);
    }
  }
  
  @Override
  public void onCheckFinished(boolean warning) {
    onCheckResult(currentIndex, warning);
    // ServiceStartedCheck reports from inside runCheck, so this can recurse into send on the same
    // call stack.
    if (passed && checks.hasNext()) {
      send(checks.next());
    }
    else complete();
  }
  
  private void complete() {
    DiagnosticClient checkFactory = DiagnosticClient.getInstance();
    if (checkFactory.connection != null) checkFactory.connection.resume();

    for(DiagnosticPage view: views) {
      view.setSummary(messages.getString("CheckPoint.5"));
    }
    stopClient(checkFactory);
    finish(passed);
  }
  
  
  private static void stopClient(DiagnosticClient checkFactory) {
    if (checkFactory.connection != null)
      try {
        checkFactory.stop();
      }
      catch(TimeoutException e) {
        log.error("stop timeout", e);
      }
  }

  private void send(DiagnosticCheck check) {
    // The row must exist before views write to it. currentIndex starts at -1 and becomes the new
    // row's index, so the first check gets row 0 and the second row 1.
    resultsModel.addCheck(check);
    currentIndex++;
    DiagnosticClient checkFactory = DiagnosticClient.getInstance();
    // Both are set before runCheck, since a check may report, or have events forwarded to it,
    // during that call.
    check.setListener(this);
    checkFactory.setCheck(check);
    for(DiagnosticPage view: views) {
      view.setCheckAt(check, currentIndex);
    }
    check.runCheck();
  }

  @Override
  public void onCheckFailed(DiagnosticCheck check) {
    DiagnosticClient checkFactory = DiagnosticClient.getInstance();
    // Only the current row is marked FAILED and the summary shows the check's description; no
    // later rows are added.
    if (checkFactory.connection != null) checkFactory.connection.resume();
    for(DiagnosticPage view: views) {
      view.setResultAt(currentIndex, CheckResult.FAILED);
      view.setSummary(check.getDescription());
    }
    stopClient(checkFactory);
    finish(false);
  }
  
  /**
   * One row per sent check: column 0 holds the check and column 1 its CheckResult. getColumnClass
   * lets the page choose renderers by class; other columns throw.
   */
  static class ResultsModel extends DefaultTableModel {
		ResultsModel() {
			addColumn("lib");
			addColumn("state");
		}

		public void addCheck(DiagnosticCheck check) {
			addRow(new Object[] { check, CheckResult.NOT_PERFORMED });
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return DiagnosticCheck.class;
			case 1:
				return CheckResult.class;
			default:
				throw new RuntimeException("Unsupported column index="
						+ columnIndex);

			}
		}
	}

	public static final String STATUS_PROPERTY = "status";

	private Semaphore completionSignal = new Semaphore(0);

	int currentIndex = -1;

}
