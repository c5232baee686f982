/*
 * Callbacks through which each check reports its outcome to Diagnostic.
 */
package com.ralmelix.diagnostic;

public interface DiagnosticListener {

  void onCheckFinished(boolean warning);
  void onCheckFailed(DiagnosticCheck check);
  void onCheckResult(int index, boolean warning);
}
