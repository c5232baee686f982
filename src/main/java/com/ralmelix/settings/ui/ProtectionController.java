/*
 * Tracks whether protection is on and applies changes through two message exchanges.
 * statusExchange receives the current status, which sets both currentStatus and pendingStatus, and
 * may also carry a service version to announce. applyProtectionStatus records the wanted state in
 * pendingStatus. save asks the user to close browsers and to confirm unprotecting; afterSave then
 * sends pendingStatus through setExchange, whose reply updates currentStatus and fires change
 * events.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.exception.MessageException;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.SaveCallback;
import com.garvivel.console.ConsoleResources;
import com.garvivel.home.HomeUtils;
import com.b.util.Version;

public class ProtectionController extends EditableController<ProtectionSettingsPanel> {

	public static final String protectionStatusKey = "ProtectionStatus";
	public static final String protectionStatusSetKey = "ProtectionStatusSet";
	/**
	 * currentStatus stays null until the first status arrives, and failStatusUpdate sets it back
	 * to null; isModified and isProtectionEnabled treat null as not modified and not enabled.
	 */
	Boolean currentStatus;
	Boolean pendingStatus;
	Boolean previousStatus;
	static final String setProtectionStatusAction= "setProtectionStatus";
	static final String unsetProtectionStatusAction= "unsetProtectionStatus";


	@Override
	public boolean isModified() {
		return currentStatus!=null && pendingStatus != currentStatus;
	}

	@Override
	protected int getSelectionIndex() {return 2;}

	private MessageExchange statusExchange=addExchange(new NotificationExchange(new SppMessage(getSelectionIndex(), 0),"CPGarvivelStatusDidChange") {
		@Override
		public void processResponse(SppMessage response, SaveCallback fromChild) {
			// The body holds the service version as raw bytes, not a serialized object.
			byte[] version = response.getBody();
			// The body is cleared before the parent handler sees the response, and the version is
			// shown afterwards only if one was present.
			response.setBody(null);
			super.processResponse(response, fromChild);
			showServiceVersion(version);
		}
		@Override
		protected void onStatus(Object status) {
			super.onStatus(status);
			updateStatus((Integer)status);
		}
	});

	private void updateStatus(Integer status) {
		Boolean ss=currentStatus;
		// Only status 1 means enabled; any other value means off, and any pending change is
		// dropped.
		currentStatus=status==1;
		pendingStatus=currentStatus;
		firePropertyChange(protectionStatusKey, ss, currentStatus);
	}

	private void showServiceVersion(byte[] body) {
		if (body != null) {
			Version version = Version.fromBytes(body);
            this.alert(ConsoleResources.resources.getString("FamilyConsole.0"), ConsoleResources.resources.getFormattedString("FamilyConsole.1",version));
		}
		else log.warn("No new service version received");
	}

	private MessageExchange setExchange=addExchange(new MessageExchange() {
		@Override public SppMessage getRequest() {
			// Sends 1 when no change is pending or enabling is pending, and 0 only when disabling
			// is pending.
			return new SppMessage(getSelectionIndex(), getResultCode(),pendingStatus==null || pendingStatus ? 1 : 0);
		}
		@Override protected void onStatus(Object status) {
			super.onStatus(status);
			Integer newStatus=(Integer) status;
			setModified(false);
			// Reply 0 is a failure: the status is reloaded and an error is shown. Reply 1 adopts
			// pendingStatus, and other non-zero replies keep currentStatus. Both events use the
			// status recorded in afterSave as the old value.
			if (newStatus==0) {
				ProtectionController.this.refresh();
				handleError(messages.getString("NGAdvancedFeature.41"));
			} else {
				currentStatus=newStatus==1 ? pendingStatus: currentStatus;
				firePropertyChange(protectionStatusKey, previousStatus, currentStatus);
				firePropertyChange(protectionStatusSetKey, previousStatus, currentStatus);
			}
		}
	});

	@Override
	protected Integer getResultCode() {
		return 1;
	}

	@Override
	public void refresh() {
		super.refresh();
		statusExchange.refresh();
		setModified(isModified());
	}

	@Override
	public void save() {
		boolean proceed=true;
		// keep asking while a browser is still running, until the user gives up
		while (HomeUtils.isBrowserRunning(null) && proceed) proceed=getActiveView().confirmBrowsers(isProtectionEnabled());
		if (proceed) {
			// When protection is currently on, the user must confirm unprotecting; declining
			// restores pendingStatus and aborts the save.
			if (isProtectionEnabled() && !getActiveView().confirmUnprotect()) {
				pendingStatus=currentStatus;
				failStatusUpdate();
			}
		} else failStatusUpdate();
	}

	/**
	 * Nulls currentStatus so isModified is false until the next status arrives, then throws
	 * MessageException(null) to stop the save.
	 */
	private void failStatusUpdate() {
		currentStatus=null;
		throw new MessageException(null);
	}

	@Override
	protected SaveAction createSaveAction() {
		return new SaveAction() {
			@Override
			public void saveCompleted() {
				afterSave();
			}
		};
	}

	@Override
	protected void afterSave() {
		previousStatus=currentStatus;
		setExchange.refresh();
	}

	public boolean applyProtectionStatus(boolean enabled) {
		pendingStatus=enabled;
		boolean changed = pendingStatus != currentStatus;
		setModified(changed);
		// Saves immediately only on a real change when auto-save is on.
		if (changed && isAutoSave()) {
			performSave();
		}
		return changed;
	}

	public boolean isProtectionEnabled() {
		return currentStatus != null && currentStatus;
	}
}
