package com.ralmelix.diagnostic;

/**
 * Passes immediately. It is only reached after create has started DiagnosticClient.
 */
public class ServiceStartedCheck extends DiagnosticCheck {

  @Override
  public String getName() {
    return messages.get("ServiceStarted.0");
  }

  @Override
  public String getDescription() {
    return messages.get("ServiceStarted.1");
  }

  @Override
  public void runCheck() { listener.onCheckFinished(false); }
}
