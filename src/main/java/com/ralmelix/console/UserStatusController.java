/*
 * Drives the console's connection-side UI. It registers itself as the session state of the
 * container's ConsoleLogin and builds the protection window with a user-status controller when a
 * window is requested. For logged-in users it also builds the feature menu window lazily, on
 * demand. Admin messages with subtypes 20, 21 and 22 become event-bus notifications, and others go
 * to the base class. The inner controller logs the user out on protection toggles unless the main
 * window is running.
 */
package com.ralmelix.console;

import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.browser.protection.ui.ProtectionController;
import com.ralmelix.browser.protection.ui.ProtectionWindow;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.settings.ui.SecurityOptionsPage;
import com.ralmelix.ui.AbstractFrameClient;
import com.ralmelix.ui.MainWindow;
import com.ralmelix.ui2.MessageSession;
import com.ralmelix.ui2.UserSelector;
import com.ralmelix.ui2.ViewController;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;
import com.b.component.Component2.ComponentState;
import com.garvivel.console.ConsoleLogin;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class UserStatusController extends AbstractFrameClient {
	public static final String PROXY_STATUS_CHANGED_EVENT = "CPGarvivelProxyStatusDidChange";
	public static final String PROFILES_LOADED_EVENT = "CPGarvivelProfilesDidLoad";
	public static final String PROFILES_KILLER_LOADED_EVENT = "CPGarvivelProfilesApplicationKillerDidLoad";
	private final ComponentManager container;
	private final ConsoleLogin consoleLogin;
	private ComponentHandle<? extends ViewController> mainWindowHandle;

	public UserStatusController(ComponentManager container) {
		this.container = container;
		this.consoleLogin = container.getComponent(ConsoleLogin.class);
		// ConsoleLogin must already be in the container; ConsoleApplication's constructor creates
		// it.
		consoleLogin.setSessionState(this);
	}

	@Override
	protected ComponentHandle<? extends ViewController> createWindow() {
		// Started before the protection controller is added; any failure is rethrown as an
		// unchecked exception.
		startUsersController();

		UserSelector userSelector = new ActiveUserStatusRefresher();
		ComponentHandle<? extends ViewController> handle = container
				.addComponent(userSelector);
		userSelector.addView(new ProtectionWindow());
		return handle;
	}

	private void startUsersController() {
		try {
			container.addComponent(new SecurityOptionsPage()).start();
		} catch (Exception e) {
			throw new FormattedException("error while starting users controller", e);
		}
	}

	@Override
	protected void onWindowClosed() {
		// Destroying and clearing the handle makes the next showMainWindow build a new
		// FeatureLoader and MainWindow.
		if (mainWindowHandle != null) {
			mainWindowHandle.destroy();
			mainWindowHandle = null;
		}
		super.onWindowClosed();
	}

	public void showMainWindow() {
		// Nothing happens unless checkLoggedIn returns true.
		if (consoleLogin.checkLoggedIn()) {
			if (mainWindowHandle == null) {
				FeatureLoader stats = new FeatureLoader();
				mainWindowHandle = container.addComponent(stats);
				stats.addView(new MainWindow());
			}
			try {
				// A window already started is only brought to the front. Otherwise, including
				// after a stop, the handle is started again.
				if (mainWindowHandle.getState() != ComponentState.STARTED) {
					mainWindowHandle.start();
				} else {
					mainWindowHandle.getComponent().getActiveView().getWindow()
					.toFront();
				}
			} catch (Exception e) {
				logError("Error while starting " + mainWindowHandle, e);
			}
		}
	}

	@Override
	protected void dispatchMessage(AdminConnection connection,
			SppMessage message) throws IOException {
		String eventName;
		// Subtypes 20, 21 and 22 map to the three event constants; every other subtype is left to
		// the base class and its body is not read here.
		switch (message.getSubtype()) {
		case 20:
			eventName = PROXY_STATUS_CHANGED_EVENT;
			break;

		case 21:
			eventName = PROFILES_LOADED_EVENT;
			break;

		case 22:
			eventName = PROFILES_KILLER_LOADED_EVENT;
			break;

		default:
			super.dispatchMessage(connection, message);
			return;
		}

		// The body is deserialized into a map and posted on the event bus with this controller as
		// sender.
		final Map<String, Object> result = (Map<String, Object>) MessageSession.deserialize(message.getBody());
		getEventBus().postNotification(eventName, this, result);
	}

	/**
	 * An inner class, so it can read the enclosing mainWindowHandle and consoleLogin.
	 */
	public class ActiveUserStatusRefresher extends ProtectionController {

		@Override
		public List<Object> getSelectedUserKey() {
			return getSelectedUserKeyFromUsers();
		}

		@Override
		public void toggleProtection() {
			super.toggleProtection();
			// The user is logged out when no main window exists, or when it is instantiated,
			// stopped or destroyed. A main window in any other state, such as started, keeps the
			// login.
			if( mainWindowHandle != null ) {
				switch ( mainWindowHandle.getState() ) {
				case INSTANTIATED:
				case DESTROYED:
				case STOPPED:
					consoleLogin.logout();
					break;
				default:
				}
			} else {
				consoleLogin.logout();
			}
		}

		@Override
		public String toString() {
			return "Active user status controller";
		}
	}
}
