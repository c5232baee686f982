package com.net.socket.selector;

import com.ralmelix.exception.ForUserException;
import com.net.socket.ServerSockets;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.b.n.d.b.handler.ConnectionHandler;

/**
 * A Base implementation for server with key helper methods and state checking.
 * A server should define initialisation in it CTor and bind on one or
 * multiples ServerSocket's by calling one of the {@link #listen} methods.
 * At the end of constructor state should be set to somekind of initialized
 * status and sub class should call {@link #start()}
 *
 * After {@link #start()} it the server will process incoming socket
 * connection via abstract method {@link #getHandler}
 *
 * User that need to stop a server instance should always make
 * sure that no other object is using it. It is safe to stop
 * the server from any thread(s).
 *
 * @see NioSelector
 *
 */
public abstract class AbstractServer extends BaseHandler implements AcceptHandler {

    /** The state at new instance */
    protected static final int STATE_NEW = 1;
    /** Worker started processing*/
    protected static final int STATE_STARTED = 2;
    /** Object was stopped*/
    protected static final int STATE_STOPPED = 3;
    /** Server current state*/
    private int state;
    /** Main selector*/
    protected NioSelector selector;

    /**
     * Make base instance.
     * @throws ServerException Unable to instanciate selector for the server
     */
    protected AbstractServer() throws ServerException {
        try {
            this.selector = new NioSelector();
        } catch (IOException e) {
            throw new ServerException("Unable to create selector.", e);
        }
        this.state = STATE_NEW;
    }


    /**
     * Request service's state change
     * Marks the server stopped and calls {@link NioSelector#stop(long, TimeUnit)}
     * with a 5 seconds delay.
     * 
     * @throws java.util.concurrent.TimeoutException server failed to execute current tasks before timeout delay.
     */
    synchronized public void stopServer() throws TimeoutException {
        // The state is set before stopping, so even if stop times out, listen, registerChannel and
        // start all reject further use.
        this.state = STATE_STOPPED;
        this.selector.stop(5, TimeUnit.SECONDS);
    }

    /**
     * Register a ServerSocketChannel for SelectionKey.OP_ACCEPT operations.
     *
     * @param channel  the ServerSocket channel
     * @throws ServerException Invalid server state for this call
     * @see #start()
     * @see #getState()
     */
    protected synchronized void registerChannel(ServerSocketChannel channel) throws ServerException {
        // Before start() the selector thread is null, so this registration is queued and runs on
        // the first loop pass.
        if (this.state == STATE_STOPPED) {
            throw new ServerException("Illegal state. Server was stopped.");
        }

        // Wake up and change operations
        this.selector.registerAsync(channel, this, SelectionKey.OP_ACCEPT, null);
    }

    /**
     * Bind a new socket connection for a new socket ServerSocket service.
     *
     * @param bindTo  The IP Address to bind to or null.
     * @param port    Port number
     * @return The newly created channel.
     * @throws ServerException Failed to create the Socket
     * @see #registerChannel(java.nio.channels.ServerSocketChannel)
     */
    protected synchronized ServerSocketChannel listen(String bindTo, int port) throws ServerException {
        // Reuse-address is on by default for servers.
        return listen(bindTo, port, true);
    }

    protected synchronized ServerSocketChannel listen(String bindTo, int port, boolean reuse) throws ServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("registerService(" + bindTo + ":" + port + ", reuse=" + reuse);
        }

        if (this.state == STATE_STOPPED) {
            throw new ServerException("Illegal state. Server was stopped.");
        }

        ServerSocketChannel channel = null;

        try {
            // The channel is bound here, but its registration is asynchronous. A registration
            // failure is only logged, and the channel stays open.
            channel = ServerSockets.openServerChannel(bindTo, port, reuse);

        } catch (IOException e) {
            throw new ServerException("IOError while creating server", e);
        }
        registerChannel(channel);

        return channel;
    }

    /**
     * Start processing I/O operations.
     */
    public void start() {
        startSelector();
    }

    private synchronized void startSelector() {
        if (this.state == STATE_STOPPED) {
            throw new ForUserException("Illegal state. Server already stopped.");
        }
        // Calling start() again while the selector thread is set does nothing. The state changes
        // only when this call starts the selector.
        if (!this.selector.isRunning()) {
            this.selector.start();
            this.state = STATE_STARTED;
        }
    }

    public synchronized int getState() {
        return this.state;
    }

    // ---------------------------------------------------------------------
    // Abstract method implementing functionalities specific to the server.
    // ---------------------------------------------------------------------

    /**
     * {@link AcceptHandler} implementation.
     * Create necessary structure for handling the new client
     * then wait for data.
     *
     * @param selector  the Selector calling this method
     * @param key       the key that reported this action.
     */
    public void onAcceptable(NioSelector selector, SelectionKey key) {
        // Accept the new connection

        if (key.isAcceptable()) {
            ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
            SocketChannel channel = null;

            try {
                channel = serverChannel.accept();
                // In non-blocking mode accept() returns null when no connection is pending.
                // OP_ACCEPT is still restored below.
                if (channel == null) {
                    logger.warn("accept() return null??");
                }
                // runLoop cleared OP_ACCEPT before calling this handler. Without restoring it, the
                // server would stop accepting after the first connection.
                selector.addInterest(serverChannel, SelectionKey.OP_ACCEPT);
                
                // The handler is chosen by local port, so one server listening on several ports
                // can treat each port differently.
                ConnectionHandler connHandler = getHandler(serverChannel.socket().getLocalPort());
                if(channel != null && connHandler != null){
                    connHandler.accept(selector, channel);
                } else if (channel != null) {
                    channel.close();
                }

            } catch (IOException e) {
                // couldn't accept the connection, let it go.
                logger.error("Error while socket accepting", e);
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException err) {
                        logger.error("Error while closing socket", err);
                    }
                }
            }
        }
    }

    public abstract ConnectionHandler getHandler(int port);


    public static class ServerException extends IOException {
        private static final long serialVersionUID = 0L;

        public ServerException(String string, Throwable throwable) {
            super(string);
            initCause(throwable);
        }

        public ServerException(String msg) {
            super(msg);
        }
    }
}
