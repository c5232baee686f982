package com.ralmelix.diagnostic;

import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.SingleConnectionHandler;
import com.ralmelix.admin.net.SppMessage;
import com.net.socket.selector.SocketClient;
import com.b.n.d.b.connection.Connection2;
import com.b.n.d.b.handler.ConnectionHandler;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeoutException;

/**
 * Socket client of the diagnostic; forwards connection events and messages to the current check.
 **/
public class DiagnosticClient extends SocketClient {
  /**
   * A single static instance, replaced by each startClient. Checks reach the open connection
   * through it.
   */
  static DiagnosticClient instance;

  public static void startClient() throws IOException {
    instance = new DiagnosticClient();
    instance.start();
  }

  public static DiagnosticClient getInstance() {
    return instance;
  }

  protected DiagnosticClient() throws IOException {
  }
  
  public void setCheck(DiagnosticCheck check) {
    this.check = check;
  }

  @Override
  public void stop() throws TimeoutException {
    DiagnosticClient client = DiagnosticClient.getInstance();
    // Marks the close as requested, so onConnectionClosed does not exit the process. Set before
    // the selector stops, since stopping it closes the connection.
    client.stopping = true;
    super.stop();
    if (client.connection != null) {
      client.connection.close();
    }
  }
  @Override
  protected void onConnected(Connection2 connection, Object arg1, ConnectionHandler handler) {
    // Events go to the check last installed by setCheck, so setCheck must come before the check
    // connects.
    check.onConnected(connection, arg1, handler);
  }
  @Override
  protected void onConnectFailed(SelectableChannel channel, Object arg1, IOException e) {
    check.onConnectionError(channel, arg1, e);
  }
  @Override
  protected ConnectionHandler createConnectHandler(SocketChannel channel, Object arg1) {
    return new SingleConnectionHandler() {
      @Override
      protected void onConnectionOpened(AdminConnection arg0) {
        super.onConnectionOpened(arg0);
        // connection stays null until a connection opens, which is why callers test it for null
        // before use.
        DiagnosticClient.getInstance().connection = arg0;
      }
      @Override
      public void onConnectionClosed(AdminConnection c) {
        super.onConnectionClosed(c);
        // The connection closed without stop() being called
        if (!DiagnosticClient.getInstance().stopping) {
          // A connection that closes while stopping is false ends the whole JVM with status 0.
          System.exit(0);
        }
      }
      @Override
      protected void handleMessage(AdminConnection connection, SppMessage msg) throws IOException {
        // The extra field carries the message id in its upper and the extra value in its lower 16 bits
        int serviceId = msg.getSubtype();
        // For example, extra 0x00030001 gives messageId 3 and extra 1.
        int messageId = (msg.getExtra() & 0xFFFF0000) >>> 16;
        int extra = (msg.getExtra() & 0x0000FFFF);
        // The subtype becomes the message type, so checks compare getMessageType with a service id
        // such as 2 or 26.
        SppMessage forwarded = new SppMessage(serviceId, messageId, extra, msg.getBody());
        forwarded.setTransactionId(msg.getTransactionId());
        check.onMessage(connection, forwarded);
      }
    };
  }

  public AdminConnection connection;
  private DiagnosticCheck check;
  
  private boolean stopping;
}
