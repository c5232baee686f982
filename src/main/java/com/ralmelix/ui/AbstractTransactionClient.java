/*
 * Sends requests tagged with fresh transaction ids and routes each matching reply, or error
 * payload, to the handler registered for that id. send numbers the request, stores the handler,
 * then transmits. onMessage and processPayload remove the handler on the first answer, so each
 * handler gets at most one callback. Connection closure and readiness are passed to an optional
 * listener.
 */
package com.ralmelix.ui;

import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.protocol.error.ErrorMessage;
import com.garvivel.product.edition.NativeMessageHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract client making asynchronous transactions and dispatching replies to the registered handlers.
 */
public abstract class AbstractTransactionClient extends NativeMessageHandler {

    //
    // Inner types
    //

    public interface ConnectionListener
    {
       void onStopped(AbstractTransactionClient client);
       void onConnected(AbstractTransactionClient client);        
       void onReady(AbstractTransactionClient client);
    }

    public interface ReplyHandler
    {
      void onReply( AbstractTransactionClient client, final SppMessage request) throws IOException;
      void onMessage( AbstractTransactionClient client, int transaction, int type, int subType, ErrorMessage reason);
    }

    //
    // Instance attributes
    //

    protected AtomicInteger transactionCounter = new AtomicInteger(0);
    /**
     * Keyed by transaction id; an entry lives from send until the first reply or payload for that
     * id.
     */
    protected Map<Integer, ReplyHandler> pendingHandlers = new HashMap<Integer, ReplyHandler>();
    protected ConnectionListener listener;
    //
    // Transaction methods
    //

    protected AbstractTransactionClient()
    {
    }

    protected void registerHandler( ReplyHandler handler, int transactionId)
    {
      pendingHandlers.put( transactionId, handler);
    }

    public int send( SppMessage request, ReplyHandler replyHndler)
    {
      // The counter starts at 0 and is incremented before use, so the first id is 1, then 2, and
      // so on.
      request.setTransactionId( transactionCounter.incrementAndGet());
      // With a null handler the request is sent without one, and any reply only produces the
      // missing-handler warning.
      if (replyHndler != null)
        registerHandler( replyHndler, request.getTransactionId());
      // The handler is stored before sending, so a reply that arrives at once still finds it.
      sendMessage( request);
      return request.getTransactionId();
    }

    //
    // Connection Handler
    //

    @Override
    public void onConnectionClosed( AdminConnection connection1)
    {
      super.onConnectionClosed( connection1);
      if (listener != null) {
        listener.onStopped( this);
      }
    }

    @Override
    protected void onMessage( AdminConnection connection, SppMessage reply)
    {
      int transactionId = reply.getTransactionId();

      // remove rather than get: a second reply with the same id finds nothing and is only logged.
      ReplyHandler handler = pendingHandlers.remove( transactionId);
      if (handler == null)
        LOG.warn( "Did not found handler for transaction {}", transactionId);
      else {
        try {
          handler.onReply( this, reply);
        }
        catch (IOException exception) {
          LOG.error( "Error while handling reply from server", exception);
        }
      }
    }

    @Override
    protected boolean processPayload( AdminConnection adminconnection, int transaction, int type, int category, ErrorMessage reason)
    {
      ReplyHandler handler = pendingHandlers.remove( transaction);
      if (handler == null)
        LOG.warn( "Did not found handler for transaction {}", transaction);
      else {
        handler.onMessage( this, transaction, type, category, reason);
      }
      // Reports the payload as processed whether or not a handler was found.
      return true;
    }

    protected void notifyReady()
    {
      if (listener == null)
        return;
      else {
        listener.onReady( this);
        return;
      }
    }
}
