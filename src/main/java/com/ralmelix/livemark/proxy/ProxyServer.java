/*
 * Runs the proxy's accept loop on its own thread and hands each accepted browser connection,
 * together with the current user and a shared chain of request handlers, to a fixed pool of worker
 * threads. create reads the host, port and FilteringService. start builds the handler chain,
 * creates the pool and binds a non-blocking server socket; only then does it set running and
 * launch the loop. stop clears running so the loop exits after its current pass, and destroy also
 * closes the socket and shuts the pool down.
 */
package com.ralmelix.livemark.proxy;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.livemark.home.Mapper;
import com.ralmelix.livemark.home.admin.FilteringService;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.b.component.Component2;
import com.b.component.ComponentManager;
import com.b.component.ManagedComponent;
import com.b.proxy.ProxyConfiguration;
import com.b.util.ThreadPools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * The implementation of the network proxy service. Accepts incoming connections from the user's browser and hands
 * them to a ProxyConnection.
 */
public class ProxyServer extends ManagedComponent implements Runnable {

	protected static final Logger log = com.garvivel.core.CoreResources.logger;
	private ServerSocket queryServer;

	public static final long ONE_MINUTE = TimeUnit.MINUTES.toMillis(1);

	private ThreadPoolExecutor executor;

	/**
	 * Volatile so that a value written by stop from another thread is seen by the accept loop.
	 */
	private volatile boolean running;

	private FilteringService adminSettings;

	private ServerSocketChannel serverChannel;

	private int port;
	private String host;

	/**
	 * Outermost handler of the chain built in start, shared by every ProxyConnection.
	 */
	private Mapper<HttpMessage2, ProxyHandler> requestHandler;

	@Override
	public void create(ComponentManager manager) {
		super.create(manager);
		adminSettings = requireComponent(FilteringService.class);

		ProxyConfiguration config = (ProxyConfiguration) manager
				.getAttribute("com.garvivel.parental.home.proxy.configuration");
		this.host = config.getHost();
		this.port = config.getPort();
	}

	@Override
	public boolean stop() {
		if (running)
			running = false;
		return super.stop();
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void start() {
		super.start();
		ComponentManager m = getManager();

		// The content-type attribute is unboxed, so it must be present as a Boolean. When true,
		// ContentTypeDelegate wraps this filter-mode handler; otherwise the handler is used
		// directly.
		FilterModeDelegate handler = new FilterModeDelegate(null, m);

		// content-type filtering is optional
		Mapper<HttpMessage2, ProxyHandler> delegate = (Boolean) getManager().getAttribute(
				"com.garvivel.parental.home.proxy.filter.contentType")
				? new ContentTypeDelegate(handler, m) : handler;

		// Nesting order, outermost first: HostFilter, LicenseHandler, FirstResultHandler,
		// ClientFilterRouter, PolicyRouter, WhitelistDelegate, UrlFilterRouter, then the delegate
		// chosen above.
		requestHandler = new HostFilter(new LicenseHandler(new FirstResultHandler(new ClientFilterRouter(
				new PolicyRouter(new WhitelistDelegate(new UrlFilterRouter(delegate, m), m), m), m), m), m), m);

		// Sixteen worker threads; createExecutor keeps an existing pool, so a restart reuses it
		// unless destroy has cleared it.
		createExecutor(16);

		try {
			log.trace("Starting proxy server on {}:{} ", getHost(),
					getPort());
			bindServer();
		} catch (IOException ioe) {
			throw new FormattedException("Proxy server setup failed", ioe);
		}

		// Set after binding succeeds and before the thread starts, because run exits at once while
		// running is false.
		running = true;
		log.info("Accepting requests...");
		new Thread(this, "HTTP Proxy").start();
	}

	private void createExecutor(int poolSize) {
		if (executor == null) {
			log.debug("Creating " + poolSize + " execution threads");
			executor = ThreadPools.newPool(poolSize,
					new RejectedExecutionHandler() {
						@Override
						public void rejectedExecution(Runnable r,
								ThreadPoolExecutor executor) {
							((ProxyConnection) r).close();
						}
					});
		}
	}

	private void bindServer() throws IOException {

		serverChannel = ServerSocketChannel.open();
		queryServer = serverChannel.socket();
		// SO_REUSEADDR must be set before bind to take effect; it lets a restart rebind a port
		// still held in TIME_WAIT.
		queryServer.setReuseAddress(true);

		// Bind the server socket to a host and a port
		queryServer.bind(new InetSocketAddress(getHost(),
				getPort()));

		// Make the server socket non-blocking
		serverChannel.configureBlocking(false);
	}

	@Override
	public void run() {
		try {
			// spin until this server stops
			while (isRunning()) {
				// A non-blocking accept returns null when nothing is pending, and the loop then
				// sleeps 200 ms, so a stop is noticed within about that time. The returned socket
				// channel is in blocking mode regardless, so the connection's streams block
				// normally.
				SocketChannel client = serverChannel.accept();
				// If client was null, it means there was nothing
				// waiting to connect
				if (client != null)
					handleClient(client.socket());
				else
					// Let other Threads have a go
					Thread.sleep(200);
			}
		} catch (IOException ioe) {
			// An accept failure ends the loop by propagating out of run as a FormattedException.
			throw new FormattedException("proxy server fatal error", ioe);
		} catch (InterruptedException ie) {
			/* die quietly */
		}
	}

	private void handleClient(Socket client) throws IOException {
		// The user is looked up for each connection, so a connection is handled for whichever user
		// is current when it is accepted.
		UserAccount user = getAdminSettings().currentUser();

		if (user != null) {
			ProxyConnection connect = new ProxyConnection(client, getManager(),
					user, requestHandler);

			executor.execute(connect);
		} else {
			log.warn("No active user. Closing client connection.");
			client.close();
		}
	}

	@Override
	public void destroy() {
		log.info("Shutting down proxy");
		try {
			// stop runs first so that the accept loop sees running as false before the socket is
			// closed.
			stop();
			if (queryServer != null) {
				try {
					log.trace("Closing queryServer");
					queryServer.close();
				} catch (IOException ioe) {
					log.error("Error while destroying queryServer", ioe);
				}
				queryServer = null;
			}
			if (executor != null) {
				// shutdown lets queued connections finish rather than interrupting them; clearing
				// the field lets a later start create a new pool.
				executor.shutdown();
				executor = null;
			}
		} catch (Exception e) {
			log.error("?", e);
		}
		super.destroy();
	}

	public FilteringService getAdminSettings() {
		return adminSettings;
	}

	private int getPort() {
		return port;
	}

	private String getHost() {
		return host;
	}

	@Override
	protected void stopOnDependencyStop(Component2 c) {
		// A stopping FilteringService does not stop the proxy; any other dependency is handled by
		// the superclass.
		if (c instanceof FilteringService)
			return;

		super.stopOnDependencyStop(c);
	}

}
