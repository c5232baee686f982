/*
 * Starts the console client: launch prepares the look and feel, product, config source, platform
 * component and proxy settings, runs a setup check, then builds a ConsoleApplication that connects
 * to the admin host and port held in the container's ProxyConfig attribute. Connection failures
 * are retried with a two-second pause. The retries are counted in connectAttempts, which both
 * start and onConnectFailed advance and onReady pins at the limit. The first connection handler
 * created is a UserStatusController that receives this object as its listener, and stop closes
 * that controller before the base client stops. The about and preferences actions reach the UI
 * through the container and that controller.
 */
package com.ralmelix.console;

import com.ralmelix.browser.protection.ui.ProtectionStatusPresenter;
import com.ralmelix.browser.protection.ui.AboutPanel;
import com.ralmelix.diagnostic.Diagnostic;
import com.ralmelix.diagnostic.DiagnosticPage;
import com.ralmelix.ui.ConsoleClient;
import com.ralmelix.ui.AbstractTransactionClient;
import com.ralmelix.ui.AbstractTransactionClient.ConnectionListener;
import com.jalnedor.laf.LookAndFeelLoader;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;
import com.b.component.AttributeStore;
import com.store.platform.AppActions;
import com.app.client.console.support.ConsoleSupport;
import com.b.n.d.b.handler.ConnectionHandler;
import com.net.socket.selector.NioSelector;
import com.ralmelix.livemark.home.ProxyConfig;
import com.garvivel.console.ConsoleConfig;
import com.garvivel.console.ConsoleConfigSource;
import com.garvivel.console.ConsoleLogin;
import com.garvivel.home.HomeUtils;
import com.garvivel.product.Product;
import com.garvivel.product.ProductBase;
import com.ralmelix.exception.FormattedException;

import java.awt.Window;
import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import jni.com.garvivel.os.OSUtils;

public class ConsoleApplication extends ConsoleClient implements ConnectionListener, AppActions {
	private final ComponentManager container;
	private UserStatusController userStatusController;
	/**
	 * Shared by start and onConnectFailed; once it reaches MAX_CONNECT_ATTEMPTS, the next connect
	 * failure is treated as final.
	 */
	private int connectAttempts;

	private static final int MAX_CONNECT_ATTEMPTS = 5;

	public ConsoleApplication(ComponentManager container) throws IOException {
		this.container = container;
		// The assertion only runs with assertions enabled. UserStatusController's constructor
		// fetches this ConsoleLogin from the container and calls it, so it must be instantiated
		// here first.
		assert this.container.getComponent(ConsoleLogin.class) == null : "Console Manager already created";
		this.container.instantiateComponent(ConsoleLogin.class);
	}

	@Override
	public void start() {
		super.start();
		ProxyConfig config = (ProxyConfig) container
				.getAttribute(ProxyConfig.CLASS_NAME);
		try {
			// Synchronous failures from reconnect are retried up to five times with a two-second
			// pause. On success the loop breaks with the counter at that attempt number, e.g. 1,
			// and onConnectFailed keeps counting from there. If all five throw, the loop ends with
			// the counter at 6 and no exception is raised.
			for (connectAttempts = 1; connectAttempts <= MAX_CONNECT_ATTEMPTS; connectAttempts++) {
				try {
					reconnect();
				} catch (IOException e) {
					logger.warn("Error while connecting to " + config.getAdminHost() + ":"
							+ config.getAdminPort(), e);
					Thread.sleep(2000L);
					continue;
				}
				break;
			}
		} catch (InterruptedException e) {
			// An interrupt during the pause ends the attempts and is rethrown as an unchecked
			// exception.
			throw new FormattedException("Sleep for new connection interrupted", e);
		}
	}

	private void reconnect() throws IOException {
		ProxyConfig config = (ProxyConfig) container
				.getAttribute(ProxyConfig.CLASS_NAME);
		connect(config.getAdminHost(), config.getAdminPort());
	}

	@Override
	public void onStopped(AbstractTransactionClient client) {
		// Closing of the connection ends the whole console.
		logger.debug("The connection was closed. Exiting.");
		stop();
	}

	@Override
	public void stop() {
		try {
			// Null until the first connection handler is created, so a stop before any connection
			// only stops the base client.
			if (userStatusController != null) {
				userStatusController.closeConnection();
			}
			super.stop();
		} catch (TimeoutException e) {
			logger.error("Waited too long for selector closing", e.toString());
		}
	}

	@Override
	public void onConnected(AbstractTransactionClient client) {
		logger.debug("The console is connected.");
	}

	@Override
	public void onReady(AbstractTransactionClient client) {
		// Once the connection is ready, any later connect failure goes straight to the
		// final-failure path in onConnectFailed instead of retrying.
		connectAttempts = MAX_CONNECT_ATTEMPTS;
	}

	@Override
	protected ConnectionHandler createConnectHandler(SocketChannel channel,
			Object attachObject) {
		final UserStatusController handler;
		// Only the first call builds a handler and registers this object as its listener; every
		// later call returns null and the first controller stays in place.
		if (userStatusController == null) {
			handler = userStatusController = new UserStatusController(container);
			userStatusController.setListener(this);
		} else {
			handler = null;
		}
		return handler;
	}

	@Override
	public void about() {
		final Class<ProtectionStatusPresenter> id = ProtectionStatusPresenter.class;
		ComponentHandle h = container.getHandle(id);

		// The presenter is created and given its AboutPanel view only once; later calls reuse the
		// same handle. The panel asks userStatusController for its owner window each time it needs
		// one.
		if (h == null) {
			h = container.instantiateComponent(id);
			ProtectionStatusPresenter statusPresenter = (ProtectionStatusPresenter) h
					.getComponent();
			statusPresenter.addView(new AboutPanel() {
				@Override
				public Window getOwnerWindow() {
					return userStatusController.getFrame();
				}
			});
		}

		h.start();

		if ( ((ProtectionStatusPresenter)h.getComponent()).getActiveView().isVisible() ) {
			h.stop();
		}
	}

	@Override
	public void preferences() {
		// Relies on userStatusController having been set by createConnectHandler.
		userStatusController.showMainWindow();
	}

	public void openTestsUrl() {
		OSUtils.openURL(STRINGS.getString("product.url.tests"));
	}

	public static void main(String[] args) {
		launch(args, Product.class, ConsoleConfig.class);
	}

	public static void launch(String[] args, Class<? extends ProductBase> productClass,
			Class<? extends ConsoleConfigSource> sourceClass) {

		launch(args, productClass, sourceClass, new ComponentManager(
				new AttributeStore()));
	}

	public static void launch(String[] args,
			Class<? extends ProductBase> productClass,
			Class<? extends ConsoleConfigSource> sourceClass,
			ComponentManager container) {

		LookAndFeelLoader.installSynthLookAndFeel();
		ConsoleSupport.initialize(Locale.getDefault());

		// Order matters: the config source must be in the container before its getPlatformClass is
		// read on the next lines.
		container.instantiateComponent(productClass).start();
		container.instantiateComponent(sourceClass);
		container.instantiateComponent(container.getComponent(ConsoleConfigSource.class)
				.getPlatformClass());
		// Stored as a container attribute before startConsole, since start and reconnect read the
		// host and port from it.
		final ProxyConfig config = ProxyConfig.load("livemark.cfg");
		container.setAttribute(ProxyConfig.CLASS_NAME, config);		
		if (isSetupComplete(container)) {
			startConsole(container);
		} else {
			// A failed setup check exits with status 1 without creating the console.
			System.exit(1);
		}
	}

	public static boolean isSetupComplete(final ComponentManager container) {
		final boolean isComplete;
		// When the console check already holds, no diagnostic runs. Otherwise this call blocks in
		// awaitCompletion until the Diagnostic component finishes, then returns its pass result.
		if (HomeUtils.isConsoleChecked()) {
			isComplete = true;
		} else {
			ComponentHandle<Diagnostic> dHandle = container
					.getOrInstantiate(Diagnostic.class);
			Diagnostic diagnostic = dHandle.getComponent();
			diagnostic.addView(new DiagnosticPage());
			dHandle.start();
			diagnostic.awaitCompletion();
			isComplete = diagnostic.isPassed();
		}
		return isComplete;
	}

	protected static void startConsole(final ComponentManager manager) {
		try {
			ConsoleApplication console = new ConsoleApplication(manager);
			// The console is handed to MenuFactory before start, so menu bars built afterwards
			// include its items and actions.
			MenuFactory.setConsole(console);
			OSUtils.registerApplication(console);
			console.start();
		} catch (IOException e) {
			// The error is shown to the user and then rethrown as an unchecked exception.
			showError(e);
			throw new FormattedException("Console start failure", e);
		}
	}


	@Override
	protected void onConnectFailed(SelectableChannel channel, Object attachObject,
			IOException exception) {
		// Example, with the loop in start having broken at attempt 1: failures log attempts 1 to 4
		// and reconnect with the counter at 2, 3, 4 and 5. The next failure finds 5 and stops, for
		// five connects in all.
		if (connectAttempts >= MAX_CONNECT_ATTEMPTS) {
			super.onConnectFailed(channel, attachObject, exception);
			stop();
		} else {
			// then retry
			logger.warn("Failed connection attempt #" + connectAttempts,
					exception);
			connectAttempts++;
			try {
				Thread.sleep(2000L);
				reconnect();
			} catch (IOException e) {
				logger.error("Fatal error while trying to reconnect", e);
				stop();
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void onFatalException(NioSelector selector, final SelectionKey key,
			final Exception exception) {
		// Fatal selector errors go to the base client first and then stop the console.
		super.onFatalException(selector, key, exception);
		this.stop();
	}

}
