/*
 * Sends a type-2 request over the admin connection after making sure no browser is running, and
 * turns the reply into a pass or a failure. onMessage passes on a reply with subtype 1 and extra
 * 1, fails on other type-2 replies and keeps reading past other messages. A connection error also
 * fails the check.
 */
package com.ralmelix.diagnostic;

import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.protocol.error.ErrorMessage;
import com.ralmelix.serial.Unmarshaller;
import com.b.n.d.b.connection.Connection2;
import com.b.n.d.b.handler.ConnectionHandler;
import com.app.swing.MessageDialog;
import com.garvivel.home.HomeUtils;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

public class ProxySetCheck extends DiagnosticCheck {
  @Override
  protected void onConnected(Connection2 arg0, Object arg1, ConnectionHandler arg2) {
    // Only traces; the result comes from the reply in onMessage.
    log.trace("handleConnection");
  }
  @Override
  protected void onConnectionError(SelectableChannel arg0, Object arg1, IOException arg2) {
    listener.onCheckFailed(this);
  }
  /**
   * Reads the body with Unmarshaller; T is unchecked and inferred by the caller, Object at the one
   * call here.
   */
  protected <T> T readReply(SppMessage msg) throws IOException {
    T reply;
    Unmarshaller<T> bi = new Unmarshaller<>(msg.getBody());
    reply = bi.readObject();
    return reply;
  }
  @Override
  protected void onMessage(final AdminConnection connection, SppMessage msg) {
    if (msg.getMessageType() == 2) {
      switch (msg.getSubtype()) {
        case 1:
          switch (msg.getExtra()) {
            case 1:
              log.info("Proxy set. Get status");
              listener.onCheckFinished(false);
              break;
            default:
              log.warn("Proxy set error bad thing");
              listener.onCheckFailed(this);
          }
          break;
        default:
          // Any other subtype fails. Its body is read, and an ErrorMessage found there is shown
          // with its code and text. An unreadable body shows a generic error instead.
          try {
            Object reply = readReply(msg);
            if (reply instanceof ErrorMessage) {
              ErrorMessage error = (ErrorMessage)reply;
              String message = error.message;
              MessageDialog.showError("Diagnostic error #" + error.code, message, messages.getString("general.ok"), null);
            }
          }
          catch(IOException e) {
            MessageDialog.showError("Diagnostic IOError", "Illegal reply from the service", messages.getString("general.ok"), null);
          }
          listener.onCheckFailed(this);
      }
    } else connection.resume();
  }

  @Override
  public String getName() {
    return messages.getString("ProxySet.0");
  }

  @Override
  public void runCheck() {
    final AdminConnection connection = DiagnosticClient.getInstance().connection;
    boolean continuedOnGoingBrowser = true;
    // Asks the user to close running browsers until none is left or the user cancels
    while ((HomeUtils.isBrowserRunning(null)) && continuedOnGoingBrowser) {
      continuedOnGoingBrowser = MessageDialog.confirm(
      messages.getString("ProxySet.2"),
      messages.getString("ProxySet.3"),
      messages.getString("general.continue"),
      messages.getString("general.cancel"),
      null
      );
    }
    // Cancel fails the check at once and nothing is sent.
    if (!continuedOnGoingBrowser) {
      listener.onCheckFailed(this);
      return;
    }
    try {
      // On a send error the connection is closed and the check fails.
      connection.send(new SppMessage(2, 1, 1, null));
      connection.resume();
    }
    catch(IOException e) {
      log.error("Error while sending test request", e);
      connection.close();
      listener.onCheckFailed(this);
    }
  }

  @Override
  public String getDescription() {
    return messages.getString("ProxySet.1");
  }
}
