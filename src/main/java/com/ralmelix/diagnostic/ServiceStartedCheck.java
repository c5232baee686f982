/*
 * Passes at once: runCheck reports a finish without warning and contacts nothing, so Diagnostic
 * moves straight to the next check.
 */
package com.ralmelix.diagnostic;

public class ServiceStartedCheck extends DiagnosticCheck {

  @Override
  public String getName() {
    return messages.getString("ServiceStarted.0");
  }

  @Override
  public String getDescription() {
    return messages.getString("ServiceStarted.1");
  }

  @Override
  public void runCheck() { listener.onCheckFinished(false); }
}
