/*
 * Checks that the client can connect to the admin host and port it is given. runCheck asks
 * DiagnosticClient to connect, and the outcome arrives later through DiagnosticClient. onConnected
 * reports success. onConnectionError waits 1.5 seconds and runs the check again.
 */
package com.ralmelix.diagnostic;

import com.b.n.d.b.connection.Connection2;
import com.b.n.d.b.handler.ConnectionHandler;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

public class AdminConnectCheck extends DiagnosticCheck {

  public AdminConnectCheck(String host, int port) {
    this.host = host;
    this.port = port;
  }
  
  @Override
  protected void onConnected(Connection2 arg0, Object arg1, ConnectionHandler arg2) {
    log.debug("Admin connection ok");
    listener.onCheckFinished(false);
  }

  @Override
  protected void onConnectionError(SelectableChannel arg0, Object arg1, IOException arg2) {
    if (log.isErrorEnabled()) log.error("Admin connection error on " + arg1, arg2);
    try {
      Thread.sleep(1500);
      runCheck();
    }
    catch(InterruptedException e) { }
  }
  
  private void tryConnect() {
    boolean isConnected = false;
    // Caps connect calls at five. A sixth call, after five errors, skips connect and reports
    // failure. An IOException from connect itself also reports failure.
    if (attempts < 5) {
      attempts++;
      try {
        DiagnosticClient.getInstance().connect(host, port);
        isConnected = true;
      }
      catch(IOException e) {
        log.error("connection failed", e);
      }
    }
    if (!isConnected) listener.onCheckFailed(this);
  }

  @Override
  public String getName() {
    return messages.getString("ConnectAllowed.0");
  }

  
  @Override
  public void runCheck() {
    if (log.isDebugEnabled()) log.debug("Attempting admin connection to " + host + ":" + port);
    tryConnect();
  }

  private String host;
  private int port;
  
  private int attempts;

  @Override
  public String getDescription() {
    return messages.getString("ConnectAllowed.1");
  }
}
