/*
 * Derives one protection mode for the current user from several feature controllers and a shared
 * protection status, and publishes it as the protectionState property. At creation it registers
 * one FeaturesObserver on every observed feature controller and waits for each of them. Their
 * exchanged data fills a per-user table of enabled features and sets the license message key. Once
 * all have answered, each new delivery or status change reruns updateProtection, which fires an
 * event only when the mode differs. toggleProtection turns that mode into an unprotection
 * duration, saved through the feature-mode settings controller.
 */
package com.ralmelix.browser.protection.ui;

import com.ralmelix.ui.AbstractTransactionClient;
import com.ralmelix.console.UserStatusController;
import com.ralmelix.settings.ui.DomainListFeature;
import com.ralmelix.settings.ui.FilterModeSettings;
import com.ralmelix.settings.ui.LicensePanel;
import com.ralmelix.settings.ui.RemoteSerialPanel;
import com.ralmelix.settings.ui.ToggleAction;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.Exchangeable;
import com.ralmelix.ui2.SaveCallback;
import com.ralmelix.ui2.UserSelector;
import com.ralmelix.ui2.ViewController;
import com.ralmelix.exception.MessageException;
import com.ralmelix.protocol.error.ErrorMessage;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.admin.net.ToggleableEntity;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.livemark.service.ClientInfo;
import com.app.annotation.ResourceKey;
import com.b.component.ComponentHandle;
import com.b.component.ComponentManager;
import com.garvivel.console.ConsoleConfigSource;
import com.garvivel.console.ConsoleResources;
import com.store.entity.Entity;
import com.app.swing.LabelInfo;

import app.annotation.NonNull;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;

import jni.com.garvivel.os.OSUtils;

public class ProtectionController<V extends ProtectionWindow> extends UserSelector<FilterSettings, V> {

	// CLASS

	public static final String PROTECTION_STATE_KEY = "protectionState";

	// ATTRIBUTES

	protected FilterSettings.FilterMode filterMode;

	protected FilterSettings.FilterMode defaultMode;

	/**
	 * resource key of the license message, or null
	 */
	@ResourceKey
	private String messageKey;

	/**
	 * Handle to the settings-side protection controller, created and started lazily by
	 * getProtectionStatus; null until its first call.
	 */
	private ComponentHandle<com.ralmelix.settings.ui.ProtectionController> statusProvider;

	/**
	 * Last FilterModeSettings source seen by FeaturesObserver; saveUnprotectionDuration applies
	 * and saves profiles through it.
	 */
	private FilterModeSettings featuresData;

	/**
	 * Mode last published by updateProtection; null until the first event fires.
	 */
	private ProtectionMode currentMode;

	/**
	 * User key mapped to (concrete feature data class mapped to enabled flag); a user counts as
	 * protected when any flag is true. Writes lock on the map itself.
	 */
	private Map<Entity.Key, Map<Class, Boolean>> protectionsByKey = new HashMap<Entity.Key, Map<Class, Boolean>>();

	/**
	 * Has no name of its own: ProtectionWindow sets the button text, and updateProtection sets the
	 * enabled state and tooltip.
	 */
	private AbstractAction toggleAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			toggleProtection();
		}
	};

	@Override
	protected int getSelectionIndex() {
		throw new RuntimeException("getMessageType should not be called");
	}

	@Override
	protected Integer getResultCode() {
		return null;
	}

	/**
	 * Together with the null result code, this controller has no save of its own; saving goes
	 * through featuresData instead.
	 */
	@Override
	protected EditableController<V>.SaveAction createSaveAction() {
		return null;
	}

	/**
	 * Records whether one user's feature is enabled. The entry's value is fetched again from the
	 * map with a copied key and must be a ToggleableEntity. Its concrete class is the slot, so
	 * newer data of the same class overwrites older data.
	 */
	private void recordProtection(Map.Entry<Entity.Key, Object> l, Map<Entity.Key, Object> map) {
		// determine user involved
		Entity.Key key = new Entity.Key(l.getKey());

		// determine type of filtering
		ToggleableEntity featureData = (ToggleableEntity) map.get(key);
		boolean value = featureData.isEnabled();

		// remeber status
		synchronized (protectionsByKey) {
			Map<Class, Boolean> featuresMap = protectionsByKey.get(key);
			if (featuresMap == null) {
				featuresMap = new HashMap<Class, Boolean>();
				protectionsByKey.put(key, featuresMap);
			}
			featuresMap.put(featureData.getClass(), value);
		}
	}

	@Override
	public void create(ComponentManager c) {
		super.create(c);

		// Observers are attached at creation so that every feature controller is awaited before
		// updateProtection can do anything.
		attachObservers();
	}

	@Override
	public synchronized void start() {
		// Starts the status provider and its listener before the superclass start runs.
		getProtectionStatus();
		super.start();
	}

	private void attachObservers() {
		FeaturesObserver featuresObserver = new FeaturesObserver();
		ComponentManager manager = getManager();
		// Each observed controller is created if absent and shares one observer. It is also
		// registered as a response to wait for, so it must implement SaveCallback.
		for (Class facade : getObservedClasses()) {
			ViewController controller = (ViewController) manager.getOrInstantiate(facade).getComponent();
			controller.addListener(featuresObserver);

			waitFor((SaveCallback) controller);
		}
	}

	@SuppressWarnings("unchecked")
	private List<Class<? extends ViewController>> getObservedClasses() {
		ConsoleConfigSource config = getManager().getComponent(ConsoleConfigSource.class);
		// Null entries stand for absent features: LicensePanel is only included when caching, and
		// the config may return null for its classes. The loop below drops them.
		Class[] facades = new Class[] { config.isCaching() ? LicensePanel.class : null, FilterModeSettings.class,
				config.getQuotaClass(), DomainListFeature.class, config.getApplicationBlockClass(),
				config.getAdminNetClass() };
		List<Class<? extends ViewController>> classes = new ArrayList<Class<? extends ViewController>>();
		for (Class c : facades) {
			if (c != null) {
				classes.add(c);
			}
		}
		return classes;
	}

	@Override
	public void refresh() {
		super.refresh();
		sendRequest(258, 30);
	}

	@Override
	public void applyProfile(@NonNull FilterSettings value) {
		super.applyProfile(value);
		// Recomputes the mode, since the current profile and its duration may have changed.
		updateProtection();
	}

	protected void refreshPanel() {
		((UserStatusController) getConnection()).showMainWindow();
	}

	/**
	 * Does nothing until every awaited controller has answered.
	 */
	public void updateProtection() {
		if (allResponsesReceived()) {
			log.debug("status = {}", getProtectionFlag());
			ProtectionMode mode;
			if (isProtectionActive()) {
				FilterSettings currentUserData = (FilterSettings) getCurrentProfile();
				log.debug("currentUserData = {}", currentUserData);
				if (currentUserData != null) {
					// Duration is in seconds. Zero or less means not suspended, and
					// Integer.MAX_VALUE means suspended without end. Any other value, such as 900,
					// gives UNPROTECTED_TEMPORARILY lasting 900 seconds.
					Integer interruptDuration = currentUserData.getUnprotectionDuration();
					if (interruptDuration <= 0) {
						Entity.Key currentKey = currentUserData.getKey();

						// The user counts as protected if at least one recorded feature is
						// enabled, e.g. {A=false, B=true} gives true; an empty map gives false.
						Map<Class, Boolean> featuresMap = protectionsByKey.get(currentKey);
						boolean currentUserIsProtected = false;
						for (Boolean v : featuresMap.values()) {
							if (v) {
								currentUserIsProtected = true;
								break;
							}
						}

						// The toggle action is only adjusted when the current profile is the
						// selected user. Without any enabled feature it is disabled, and its
						// tooltip says why.
						if (currentKey.equals(getSelectedUserKey())) {
							toggleAction.setEnabled(currentUserIsProtected);
							toggleAction
									.putValue(AbstractAction.SHORT_DESCRIPTION,
											currentUserIsProtected ? null : messages
													.getString("NoProtectionToEnable"));
						}

						// A filter mode of NONE gives PROTECTED_PARENT instead of PROTECTED.
						boolean parentMode = currentUserData.getFilterMode() == FilterSettings.FilterMode.NONE;
						log.debug("parentMode = {}", parentMode);

						mode = currentUserIsProtected ? parentMode ? ProtectionMode.PROTECTED_PARENT
								: ProtectionMode.PROTECTED : ProtectionMode.UNPROTECTED;
					} else {
						if (interruptDuration == Integer.MAX_VALUE) {
							// infinite duration
							mode = ProtectionMode.UNPROTECTED;
						} else {
							mode = ProtectionMode.UNPROTECTED_TEMPORARILY;
							// The duration is stored on the shared enum constant, so every holder
							// of UNPROTECTED_TEMPORARILY sees the latest value.
							mode.setDuration(interruptDuration);
						}
					}
				} else {
					mode = ProtectionMode.UNPROTECTED;
				}
			} else {
				mode = ProtectionMode.UNPROTECTED;
			}

			// Modes are compared by constant, so an event fires only when the constant changes.
			// The current license message key is attached just before firing.
			if (currentMode != mode) {
				ProtectionMode previousMode = currentMode;
				mode.setMessageKey(messageKey);
				currentMode = mode;
				firePropertyChange(PROTECTION_STATE_KEY, previousMode, currentMode);
			}
		}
	}

	private boolean isProtectionActive() {
		Boolean status = getProtectionFlag();
		// A null flag counts as inactive.
		return status != null && status;
	}

	/**
	 * @return true is protection is active
	 */
	protected Boolean getProtectionFlag() {
		return getProtectionStatus().isProtectionEnabled();
	}

	private com.ralmelix.settings.ui.ProtectionController getProtectionStatus() {
		final com.ralmelix.settings.ui.ProtectionController c;
		// On the first call only, this instantiates and starts the provider and listens to it. Its
		// ProtectionStatus property reruns updateProtection; any other property is logged and
		// ignored.
		if (statusProvider == null) {
			statusProvider = getManager().getOrInstantiate(com.ralmelix.settings.ui.ProtectionController.class).start();
			c = statusProvider.getComponent();
			c.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String property = evt.getPropertyName();
					if ("ProtectionStatus".equals(property)) {
						updateProtection();
					} else {
						log.warn(this + " didn't care about change of property " + property + " from " + evt.getSource());
					}
				}
			});
		} else {
			c = statusProvider.getComponent();
		}
		return c;
	}

	public void toggleProtection() {
		// Without a connection nothing is done.
		if (getConnection() != null) {
			int durationInSeconds;

			// While protected, the user picks a suspension length, e.g. 15 minutes gives 900
			// seconds. Cancel leaves 0 minutes, so nothing is saved.
			if (currentMode == ProtectionMode.PROTECTED || currentMode == ProtectionMode.PROTECTED_PARENT) {
				// ask how long protection is suspended
				ProtectionWindow.DurationDialog dialog = ((ProtectionWindow) getActiveView()).getDurationDialog();
				dialog.show(true);
				int minutes = dialog.getMinutes();
				if (minutes > 0) {
					durationInSeconds = minutes * 60;
					saveUnprotectionDuration(durationInSeconds);
				}
			} else {
				// Otherwise protection is re-enabled on the status provider and the duration reset
				// to 0, which updateProtection reads as not suspended.
				getProtectionStatus().applyProtectionStatus(true);
				// protect definitiely
				durationInSeconds = 0;
				saveUnprotectionDuration(durationInSeconds);
			}
		}
	}

	private void saveUnprotectionDuration(int durationInSeconds) {
		FilterSettings data = (FilterSettings) getCurrentProfile();
		data.setUnprotectionDuration(durationInSeconds);

		// Only a real change is applied to featuresData and saved; setting the same duration again
		// saves nothing.
		if (data.hasChanges()) {
			featuresData.applyProfile(data);
			featuresData.performSave();
		}
	}

	protected void handleStatusError(ErrorMessage error) {
		// Code -20 gets a user warning; every other code goes to handleError.
		switch (error.code) {
		case -20:
			showWarning(messages.getString("BrowserController.6"), messages.getString("BrowserController.7"));
			break;
		default:
			handleError("Unhandled status code=" + error.code);
		}
	}

	/**
	 * @param type
	 *            error type sent by server
	 * @param subtype
	 *            error subtype sent by server
	 * @param error
	 *            error sent by server
	 */
	@Override
	public void onMessage(AbstractTransactionClient connection, int messageId, int type, int subtype, ErrorMessage error) {
		try {
			// Errors of the control request sent by refresh carry its type, 258.
			if (type == 258) {
				handleStatusError(error);
			} else {
				throw new MessageException("Unsupported server error type={}, subtype={}, error=", type, subtype, error);
			}
		} finally {
			// The busy state ends whether the error was handled or an exception was thrown.
			endBusy();
		}
	}

	/**
	 * @return the toggleAction
	 */
	public AbstractAction getToggleAction() {
		return toggleAction;
	}

	/**
	 * The chosen key reaches the UI only through updateProtection, which attaches it on the next
	 * mode change.
	 */
	private void handleLicenseStatus(ClientInfo info) {
		ClientInfo.LicenseStatus status = info.getStatus();
		switch (status) {
		case OK:
			messageKey = null;

			break;
		case EXPIRED:
			messageKey = "NGRemoteSerial.23";
			if (hasViews()) {
				// When the user does not confirm, the license page named in the messages is
				// opened.
				if (!confirmAndFire(ConsoleResources.resources.getString("BrowserController.2"),
						ConsoleResources.resources.getString("BrowserController.3"),
						ConsoleResources.resources.getString("general.demande"))) {
					OSUtils.openURL(messages.getString("license.url"));
				}
			}
			break;
		case INVALID:
			messageKey = "NGRemoteSerial.25";
			break;
		// ERROR only logs and keeps the previous key.
		case ERROR:
			log.warn("Unsupported license status: {}", status);
			break;
		default:
			break;
		}
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always
	 */
	@Deprecated
	protected static Map<List<Object>, FilterSettings> createDefaultStorage(FilterSettings.FilterMode filterMode) {
		Map<List<Object>, FilterSettings> map = new HashMap<List<Object>, FilterSettings>();
		throw new UnsupportedOperationException("createDefaultStorage is not implemented");
	}

	/**
	 * @return the currentMode
	 */
	public ProtectionMode getProtectionMode() {
		return currentMode;
	}

	// INNER CLASSES

	/**
	 * observes changes in state in components and updates its own data
	 */
	private class FeaturesObserver implements Exchangeable {

		@Override
		public void exchange(Object data, SaveCallback source) {

			// A source's delivery counts toward the responses awaited since attachObservers.
			if (!allResponsesReceived()) {
				onReceived(source);
			}

			log.debug("{} received data from {}", this, source);

			// ToggleAction sources send a map from user key to ToggleableEntity.
			if (source instanceof ToggleAction) {
				Map<Entity.Key, Object> map = (Map<Entity.Key, Object>) data;

				for (Map.Entry<Entity.Key, Object> l : map.entrySet()) {
					recordProtection(l, map);
				}

				// The FilterModeSettings source is also kept for saving, and its profiles are
				// passed to this controller's own exchange.
				if (source instanceof FilterModeSettings) {
					featuresData = (FilterModeSettings) source;
					ProtectionController.this.exchange(featuresData.getProfilesByKey(), featuresData);
				}
			} else if (source instanceof RemoteSerialPanel) {
				ClientInfo info = (ClientInfo) data;
				handleLicenseStatus(info);
			}

			// Runs after every delivery, whatever the source.
			updateProtection();
		}

		@Override
		public String toString() {
			return "FeaturesObserver of "
					+ com.ralmelix.browser.protection.ui.ProtectionController.this;
		}
	}

	/**
	 * Each constant carries its explanation label. UNPROTECTED and UNPROTECTED_TEMPORARILY have
	 * none, and ProtectionWindow supplies fixed explanations for them.
	 */
	public enum ProtectionMode {
		PROTECTED(ProtectionWindow.PROTECTED_EXPLANATION),

		PROTECTED_PARENT(ProtectionWindow.PARENT_WARNING),

		UNPROTECTED(null),

		UNPROTECTED_TEMPORARILY(null);

		/**
		 * Seconds; set by updateProtection only on UNPROTECTED_TEMPORARILY.
		 */
		private int duration;

		/**
		 * resource key of the license message, or null
		 */
		@ResourceKey
		private String messageKey;

		private LabelInfo label;

		private ProtectionMode(LabelInfo label) {
			this.label = label;
		}

		public void setDuration(int duration) {
			this.duration = duration;
		}

		public int getDuration() {
			return duration;
		}

		/**
		 * @return the messageKey
		 */
		@ResourceKey
		public String getMessageKey() {
			return messageKey;
		}

		/**
		 * @param messageKey
		 *            the messageKey to set
		 */
		public void setMessageKey(@ResourceKey String messageKey) {
			this.messageKey = messageKey;
		}

		public LabelInfo getLabel() {
			return label;
		}
	}
}
