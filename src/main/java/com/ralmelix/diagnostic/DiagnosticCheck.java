/*
 * Base for one diagnostic check: Diagnostic sets the listener and calls runCheck, and
 * DiagnosticClient forwards connection events and messages to the current check. The hooks do
 * nothing by default, so each check overrides only the events it handles.
 */
package com.ralmelix.diagnostic;

import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.ui2.MessageSession;
import com.b.n.d.b.connection.Connection2;
import com.b.n.d.b.handler.ConnectionHandler;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

public abstract class DiagnosticCheck extends MessageSession {

  public void setListener(DiagnosticListener listener) {
    this.listener = listener;
  }

  public abstract String getName();
  public abstract String getDescription();
  public abstract void runCheck();
  protected void onMessage(AdminConnection connection, SppMessage msg) {
  }
  protected void onConnected(Connection2 connection, Object arg1, ConnectionHandler handler) {
  }
  protected void onConnectionError(SelectableChannel arg0, Object arg1, IOException arg2) {
  }
  
  protected DiagnosticListener listener;
}
