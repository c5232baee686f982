package com.proxy.server;

import com.proxy.Loggers;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;

/**
 * The core proxy server. Accepts incoming requests on a given interface and
 * port, responding with connection handlers provided by the extending subclass.
 * 
 */
public abstract class ProxyServer implements Runnable {

    protected static final Logger LOG = Loggers.LOG;

    /** The local port to listen on. */
    private final int port;

    private final String host;

    /** The bound server channel. */
    private volatile Channel serverChannel;

    /** Set when the server is asked to stop. */
    private volatile boolean stopRequested = true;

    /**
     * Creates a proxy server instance.
     *
     * @param host
     *            on which address to listen on.
     * @param port
     *            to listen on.
     * 
     * @throws IllegalArgumentException
     *             if port is not a positive integer.
     */
    protected ProxyServer(String host, int port) {
        // Only zero and negative ports are rejected here; a port above 65535 fails later, when
        // InetSocketAddress is built in bindAndAwait.
        if (port <= 0) {
            throw new IllegalArgumentException("localPort must be a positive integer.");
        }
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        // Configure the server
        stopRequested = false;
        ExecutorService executorPool = null;
        ServerBootstrap serverBootstrap = null;

        int threads = getWorkerThreads();
        // One pool holds the boss plus threads-1 workers; for 4 threads that is 1 boss and 3
        // workers.
        if (threads > 1) {
            executorPool = Executors.newFixedThreadPool(threads);
            serverBootstrap = new ServerBootstrap(
                    new NioServerSocketChannelFactory(executorPool, executorPool, threads - 1));
        } else {
            // the built-in NioServerSocketChannelFactory default is to create
            // cached ThreadPool.
            executorPool = Executors.newCachedThreadPool();
            serverBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(executorPool,
                    executorPool));
        }
        serverBootstrap.setOption("reuseAddress", true);
        serverBootstrap.setOption("child.tcpNoDelay", true);
        serverBootstrap.setOption("child.receiveBufferSize", 16384);

        // we set a write timeout of 30 seconds, to prevent site to slow/no read
        // clients to let links remained opened.
        serverBootstrap.setOption("child.writeTimeoutMillis", 30000);

        ClientSocketChannelFactory clientChannelFactory;
        int clientThreads = getClientThreads();
        // Same split as the server: 3 client threads give one boss and 2 workers in a pool of
        // their own.
        if (clientThreads > 1) {
            ExecutorService clientPool = Executors.newFixedThreadPool(clientThreads);
            clientChannelFactory = new NioClientSocketChannelFactory(clientPool, clientPool, clientThreads - 1);
        } else {
            // share the server pool unless it is a fixed one
            ExecutorService clientPool = (threads <= 1) ? executorPool : Executors.newCachedThreadPool();
            clientChannelFactory = new NioClientSocketChannelFactory(clientPool, clientPool);
        }
        serverBootstrap.setPipelineFactory(createPipelineFactory(clientChannelFactory));

        onStart();
        // bindAndAwait returns false only after an unexpected error with no stop requested, so the
        // server rebinds until it is stopped or its channel closes normally.
        while (!bindAndAwait(serverBootstrap)) {
            ;
        }
        // onStop runs before the factories release their executors.
        onStop();
        clientChannelFactory.releaseExternalResources();
        serverBootstrap.releaseExternalResources();
    }

    /**
     * Override to implement logic when server is started.
     */
    protected void onStart() {
    }

    /**
     * Override to implement logic when server is shut-down.
     */
    protected void onStop() {
    }

    /**
     * @return the desired number of worker threads, including the main
     *         (boss)thread.
     */
    protected int getWorkerThreads() {
        return 0;
    }

    /**
     * @return the desired number of client worker threads for outgoing handlers.
     */
    protected int getClientThreads() {
        return 0;
    }

    /**
     * Creates a pipeline factory which handles the incoming client requests.
     * 
     * @param cannelFactory
     *            the ClientSocketChannelFactory used by client bootstrap to
     *            open (proxy) connections with the origin servers.
     * 
     * @return the pipeline factory.
     */
    protected abstract ChannelPipelineFactory createPipelineFactory(
            ClientSocketChannelFactory cannelFactory);

    /*
     * Bind to the given port and wait until the channel is closed.
     */
    private boolean bindAndAwait(ServerBootstrap serverBootstrap) {
        boolean result = true;
        // Binding under the lock pairs with stop(): either stop runs first and binding is skipped,
        // or stop sees serverChannel and closes it.
        synchronized (this) {
            if (!stopRequested) {
                // A null host binds to the loopback address only.
                String bindHost = host == null ? "127.0.0.1" : host;
                InetSocketAddress bindAddress = new InetSocketAddress(bindHost, port);
                LOG.info("Starting HTTP Proxy on address: {}", bindAddress);

                serverChannel = serverBootstrap.bind(bindAddress);
            }
        }

        try {
            // Null when a stop was requested before binding; then there is nothing to wait for.
            if (serverChannel != null) {
                serverChannel.getCloseFuture().await();
            }
        } catch (InterruptedException e) {
            // Interruption counts as a stop request and ends the run loop.
            stopRequested = true;
        } catch (Exception e) {
            result = false;
            LOG.error("server channel closed.", e);
        }
        serverChannel = null;
        // true ends the loop: a normal close, an interrupt, or an error after a stop.
        return result ? result : stopRequested;
    }

    /**
     * Stops the server permanently by closing the bound server channel.
     */
    public void stop() {
        synchronized (this) {
            // Set first so that a bind not yet made is skipped. run() resets this flag, so stop()
            // called before run() has no lasting effect.
            stopRequested = true;
            Channel channel = serverChannel;
            try {
                if (channel != null && channel.isBound()) {
                    channel.close();
                }
            } catch (Exception e) {
                LOG.warn("Error while closing server channel", e);
            }
        }
    }
}
