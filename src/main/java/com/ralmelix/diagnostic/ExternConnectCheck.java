/*
 * Sends a type-26 request over the admin connection and waits for the reply. onMessage passes only
 * on a reply with subtype 1 and extra 1. Any other type-26 reply fails the check, and any other
 * message type resumes reading.
 */
package com.ralmelix.diagnostic;

import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.SppMessage;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

public class ExternConnectCheck extends DiagnosticCheck {

  @Override
  public String getName() {
    return messages.getString("ExternConnectAllowed.0");
  }

  @Override
  protected void onMessage(AdminConnection connection, SppMessage msg) {
    if (msg.getMessageType() == 26) {
      if (msg.getSubtype() == 1) {
        if (msg.getExtra() != 1) {
          log.warn("HTTP connection failure");
          listener.onCheckFailed(this);
        } else {
          listener.onCheckFinished(false);
        }
      } else {
        listener.onCheckFailed(this);
      }
    }
    else connection.resume();
  }

  @Override
  protected void onConnectionError(SelectableChannel channel, Object attach, IOException e) {
    log.debug("handle connection exception");
    listener.onCheckFailed(this);
  }
  
  @Override
  public void runCheck() {
    // Uses the connection DiagnosticClient stored when the admin check connected; a send error
    // closes it and fails the check.
    final AdminConnection connection = DiagnosticClient.getInstance().connection;
    try {
      connection.send(new SppMessage(26, 1, 0, null));
      connection.resume();
    }
    catch(IOException e) {
      log.error("diagnostic failure, closing connection", e);
      connection.close();
      listener.onCheckFailed(this);
    }
  }

  @Override
  public String getDescription() {
    return messages.getString("ExternConnectAllowed.1");
  }
}
