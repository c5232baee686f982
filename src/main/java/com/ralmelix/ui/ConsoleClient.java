/*
 * Socket client that keeps a table of reflective message handlers and shows a modal error dialog
 * when a connection attempt fails or the selector hits a fatal exception. Callers register a
 * target object with a method name and a message type, and the method is looked up once at
 * registration. Entries are removed by target identity, optionally narrowed to one message type. A
 * successful connection is only logged.
 */
package com.ralmelix.ui;

import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.protocol.error.ErrorMessage;
import com.garvivel.console.ConsoleResources;
import com.net.socket.selector.NioSelector;
import com.net.socket.selector.SocketClient;
import com.b.n.d.b.connection.Connection2;
import com.b.n.d.b.handler.ConnectionHandler;
import com.jalnedor.resources.ResourceManager;
import com.app.swing.MessageDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Socket client keeping a list of registered message handlers and reporting connection failures.
 */
public abstract class ConsoleClient extends SocketClient
{
    public static final String CONNECTION_LOST_KEY = "NGConsole.4";
    public static final String CONNECTION_KEY = "NGConsole.3";
    protected static final ResourceManager STRINGS = ConsoleResources.resources;

    /**
     * Allows several entries per target, one per registration; nothing here rejects a duplicate
     * registration.
     */
    private List<HandlerEntry> handlers = new ArrayList<HandlerEntry>();

    protected ConsoleClient()
        throws IOException
    {
    }

    /**
     * Register an handler in the internal dispatcher.
     */
    public void register( Object target, String methodName, int messageType)
    {
        HandlerEntry entry = new HandlerEntry();
        entry.messageType = messageType;
        try
        {
        	// getMethod finds only public methods, inherited ones included, whose parameters are
        	// exactly AdminConnection, SppMessage and ErrorMessage in that order.
        	entry.method = target.getClass().getMethod( methodName,
                    new Class[] { AdminConnection.class, SppMessage.class, ErrorMessage.class });
            entry.target = target;
            handlers.add( entry);
        }
        catch (NoSuchMethodException exception)
        {
        	// The entry is added only when the lookup succeeds, so a bad name leaves the table
        	// unchanged; the NoSuchMethodException is not attached as the cause.
        	throw new IllegalArgumentException( "Invalid handler");
        }
    }

    /**
     * Unregister an handler in the internal dispatcher.
     */
    public void unregister( Object target)
    {
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        for ( Iterator<HandlerEntry> iterator = handlers.iterator(); iterator.hasNext();)
        {
            HandlerEntry entry = iterator.next();
            // Compares by reference, so an equal but distinct target object is not removed.
            if (entry.target == target) 
            {
                iterator.remove();
            }
        }
    }

    /**
     * Unregister an handler for one particular message in the internal dispatcher.
     */
    public void unregisterMessage( Object target, int messageType)
    {
        for ( Iterator<HandlerEntry> iterator = handlers.iterator(); iterator.hasNext();)
        {
            HandlerEntry entry = iterator.next();
            if (entry.target == target && entry.messageType == messageType) 
            {
                iterator.remove();
            }
        }
    }

    //
    // Event dispatching
    //

    /**
     * Connection opened; the server response is still awaited.
     */
    @Override
    protected void onConnected( Connection2 connection, Object key, ConnectionHandler handler)
    {
        logger.debug( "Connection OK, Waiting Server response.");
    }

    @Override
    public void onFatalException( NioSelector selector, SelectionKey key, Exception exception)
    {
        // The superclass handles the failure first, and the dialog follows.
        super.onFatalException( selector, key, exception);
        showError( exception);
    }

    @Override
    protected void onConnectFailed( SelectableChannel channel, Object key, IOException exception)
    {
        showError( exception);
    }

    protected static void showError( Exception exception)
    {
        // The exception message is formatted into the body text, and the dialog is created with a
        // null owner.
        MessageDialog.createError( STRINGS.getString( "NGConsole.0"),
                STRINGS.getFormattedString("NGConsole.6", exception.getMessage()),
                STRINGS.getString("general.ok"), null).showModal();
    }

        //
    // Instance types
    //

    private static class HandlerEntry
    {
        public int messageType;
        public Object target;
        public Method method;
    }
}
