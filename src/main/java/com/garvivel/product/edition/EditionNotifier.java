/*
 * Relays edition status over admin connections in both directions. Incoming messages are routed by
 * type and subtype to handlers that query or toggle the running status, report or activate the
 * license, or register client names, and any handler exception becomes an error reply. Outgoing,
 * two observers turn status and license changes posted by the edition service into broadcasts.
 * register() must be called after construction for the broadcasts to start, and closeAll() removes
 * the observers before closing connections.
 */
package com.garvivel.product.edition;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.ConnectionRegistry;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.serial.Marshaller;
import com.ralmelix.serial.TypeRegistry;
import com.ralmelix.serial.Unmarshaller;
import com.ralmelix.notification.Notification;
import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.livemark.home.admin.net.FileTag;
import com.ralmelix.livemark.service.ClientInfo;
import com.b.component.ComponentManager;
import com.b.component.ManagedComponent.ComponentNotFoundException;
import com.b.util.StringUtils;
import com.b.util.Version;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EditionNotifier<A extends EditionService> extends ConnectionRegistry {

	/**
	 * This must match the key EditionService uses in its status notification map, since
	 * statusListener reads the flag under this key.
	 */
	public static final String STATUS_KEY = "status";
	
	
	protected A service;
		
	/** Listen for license status change */
    private final NotificationCenter.Observer licenseListener = new NotificationCenter.Observer() {
        @Override
        public void onNotification(Notification info) {
        	sendLicenseStatus(service.getSession().getClientInfo());
        }
    };

	/** Listen for status change */
    private final NotificationCenter.Observer statusListener = new NotificationCenter.Observer() {
        @Override
        public void onNotification(Notification info) {
        	// The map comes from EditionService.notifyStatusChanged. The Boolean is unboxed, so a
        	// notification without this key would throw NullPointerException.
        	Map<String,Boolean> state = (Map<String,Boolean>) info.getUserInfo();
			sendStatus(state.get(STATUS_KEY));
        }
    };
	
	/** 
	 * This map associates a client ID to the corresponding connection. 
	 */
	private Map<String,AdminConnection> clientsByName = new HashMap<String, AdminConnection>();
	
	static {
		// This runs once at class load, so these types are registered before any instance encodes
		// or decodes a message body.
		TypeRegistry.register(3, ClientInfo.class);
		TypeRegistry.register(40, FileTag.class);
	}
	
	
	/**
	 * @param scope the component manager to take the service from
	 * @see ComponentManager#getComponent
	 */
	public EditionNotifier(ComponentManager scope) {
		this.service = (A) scope.getComponent(EditionService.class);
	}
	
	/**
	 * Registers the notification listeners.
	 */
	public void register() {
		registerListeners(service);
	}

	@Override
	public void closeAll() {
		// Observers are removed first, so a late status or license change does not start a
		// broadcast while connections are being closed.
		unregisterListeners(service);
		super.closeAll();
	}

	protected void registerListeners(A manager) {
		NotificationCenter nc = NotificationCenter.getInstance();
		// Each observer is tied to one sender: status changes come from the service itself, and
		// license changes come from its session.
		nc.addObserver(statusListener, "CPGarvivelStatusDidChange", manager);
		nc.addObserver(licenseListener, "CPGarvivelLicenseDidChange", manager.getSession());
	}
	
	protected void unregisterListeners(A manager) {
	    NotificationCenter nc = NotificationCenter.getInstance();
	    nc.removeObserver(licenseListener);
	    nc.removeObserver(statusListener);
	}
	
	/* ******************************************************************
	 * PUBLISHER INTERFACE
	 * ******************************************************************/
	
	protected void sendLicenseStatus(ClientInfo info) {
    	// When hasConnections() is false, nothing is built or sent.
    	if (hasConnections()) {
    		ClientInfo.LicenseStatus status = info.getStatus();
			Map<String,Object> notification = new HashMap<String, Object>();
			notification.put(STATUS_KEY,status.getCode());
			sendNotification(2, notification);
    	}
	}

	protected void sendStatus(boolean status) {
		if (hasConnections()) {
			Map<String,Object> notification = new HashMap<String, Object>();
			// The flag travels as 1 or 0 under "status" with notification type 1; license changes
			// use type 2 and carry the status code instead.
			notification.put(STATUS_KEY,boolToInt(status));
			sendNotification(1, notification);
		}
	}		

	/**
	 * @param type
	 * @param notification the body to send, may be null
	 */
 	protected void sendNotification(final int type, final Map<String, Object> notification) {
		final SppMessage msg = new SppMessage(258, type, 0, null);
		if (notification != null) {
			try {
				// A serialisation failure is only logged, and the message is still broadcast,
				// without a body.
				msg.setBody(Marshaller.toBytes(notification));
			} catch (Exception e) {
				LOG.error("Error while serializing notification",e);
			}
		}
		broadcast(msg);
	}
	
	
	
	/* ******************************************************************
	 * PROTOCOL HELPERS
	 * ******************************************************************/


	protected int boolToInt(boolean flag) {
		return flag ? 1 : 0;
	}
	
	protected byte[] serialize(Object obj) {
		try {
			return Marshaller.toBytes(obj);
		} catch (IOException e) {
			throw new FormattedException("Error while serializing "+obj,e);
		}
	}

	
	@Override
	protected void handleMessage(AdminConnection connection, SppMessage msg) throws IOException {
		try {
			// Types 1 to 4 and 258 have handlers; any other type goes to handleUnknownMessage.
			switch (msg.getMessageType()) {
			case 1:
				handleRegistration(connection, msg); break;
			case 2:
				handleStatusRequest(connection, msg); break;
			case 3:
				handleGestalt(connection, msg); break;
			case 4:
				handleLicenseRequest(connection, msg); break;
			case 258:
				handleControl(connection, msg); break;
			default:
				handleUnknownMessage(msg);
			}
		} catch (Exception e) {
			// Any exception from a handler, including IOException, is logged and answered with an
			// error reply instead of being propagated.
			handleFailure(connection, msg, e, "Error while handling"+msg);			
		}
	}
	
	@Override
	protected void onConnectionClosed(AdminConnection connection) {
		super.onConnectionClosed(connection);
		// Remove mapped client
		for (Map.Entry<String, AdminConnection> e : clientsByName.entrySet()) {
			if (e.getValue() == connection) {
				clientsByName.remove(e.getKey());
				break;
			}
		}
	}
	
	/* ******************************************************************
	 * REGISTRATION HANDLING
	 * ******************************************************************/
		
	private void handleRegistration(AdminConnection connection, SppMessage msg) {
		// Only subtype 1 is acted on; other subtypes get no reply here.
		switch(msg.getSubtype()) {
		case 1:
			handleClientRegistration(connection, msg);
			break;
		}
	}
	
	/**
	 * Registers the client name sent in the body, replying 1 if it was not taken yet.
	 */
	private void handleClientRegistration(AdminConnection connection, SppMessage msg) {
		boolean ok = false;
		String name = new String(msg.getBody(),StringUtils.getUtf8Charset());
		if (name != null) {
			AdminConnection conn = clientsByName.get(name);
			// The first registration wins. A first request for "A" stores the name and gets reply
			// 1. If connection 2 later asks for "A", connection 1 is sent a 258/4 message and
			// connection 2 gets reply 0.
			if (conn == null) {
				clientsByName.put(name,connection);
				ok = true;
			}
			else 
				sendSafely(conn, new SppMessage(258, 4));
		}
		sendReply(connection,msg,ok ? 1 : 0);
	}
	
	/* ******************************************************************
	 * CONTROL HANDLING
	 * ******************************************************************/
	
	protected void handleControl(AdminConnection connection, SppMessage request) {
		switch(request.getSubtype()) {
		case 256:
			// Subtype 256 closes the requesting connection; other subtypes are only logged.
			connection.close();
			break;
		default:
			LOG.warn("Unhandled notification "+request);
		}
	}
	
	/* ******************************************************************
	 * HANDLING
	 * ******************************************************************/

	/**
	 * @pre msg.getMessageType() == QUERY_STATUS
	 */
	protected void handleStatusRequest(AdminConnection connection, SppMessage msg) {
		switch(msg.getSubtype()) {
		case 0:
			// Subtype 0 is a plain status query: the reply carries no body, only the running flag
			// that sendReply adds.
			sendReply(connection, msg, (byte[])null);
			break;
		case 1:
			handleStatusToggle(connection, msg);
			break;
		default:
			handleUnknownMessage(msg);
		}
	}
	
	/**
	 * @pre msg.getMessageType() == QUERY_STATUS
	 * @pre msg.getSubtype() == TOGGLE
	 */
	protected void handleStatusToggle(AdminConnection connection, SppMessage msg) {
		// Only an extra value of 1 means running. setStatus2 ignores a state that is already
		// current; otherwise it saves the new state and posts the notification that statusListener
		// broadcasts. The reply value is 1 either way.
		boolean status = msg.getExtra() == 1;
		service.setStatus2(status);
		sendReply(connection, msg, boolToInt(true));
	}

	
	/**
	 * Just a handy handler that automatically sends the status 
	 * @pre msg!=null
	 * @post msg have been replied
	 */
	protected void sendReply(AdminConnection connection, SppMessage msg, byte[] body) {
		// The status field is 1 when the service is running and 0 otherwise, so every reply sent
		// this way reports the running state.
		sendReplyRaw(connection, msg, boolToInt(service.isRunning()), body);
	}


	protected int mapGestalt(final int subtype) {
		// A result of -1 means unsupported. Every subtype falls to the default branch, so unless a
		// subclass overrides this method, each gestalt request is logged and answered with error
		// 1.
		int result = -1;
		switch (subtype) {
		default:
			LOG.warn("Unhandled gestalt subtype "+subtype);
		}
		return result;
	}
	
	private void handleGestalt(AdminConnection connection, SppMessage msg) {
		int param = mapGestalt(msg.getSubtype());
		if (param != -1) { 
			sendReply(connection,msg,param);
		} else {
			/* Unsupported */
			replyWithErrorText(connection, msg, 1, "unsupported gestalt");
		}
	}
	
	
	/* ******************************************************************
	 * LICENSE MANAGEMENT
	 * ******************************************************************/

	/**
	 * @pre msg.getMessageType() == LICENSE
	 */
	protected void handleLicenseRequest(AdminConnection connection, SppMessage msg) throws IOException {
		switch(msg.getSubtype()) {
		case 0:
			handleLicenseQuery(connection, msg);
			break;
		case 1:
			// Subtype 1 replies with the session status code and the version's bytes, or with no
			// body when there is no version.
			LicenseStatus status = service.getSession();
			Version version = status.getVersion();
			sendReplyRaw(connection, msg,
					status.getStatus().getCode(),
					(version != null) ? version.toBytes() : null);
			break;
		case 2: 
			handleInfoRequest(connection,msg);
			break;
		default:
			handleUnknownMessage(msg);
		}
	}


	/**
	 * @pre msg.getMessageType() == LICENSE
	 * @pre msg.getSubtype() == INFO
	 */
	private void handleInfoRequest(AdminConnection connection, SppMessage msg) throws IOException {	
		// The body must hold a marshalled ClientInfo; an empty body decodes to null and gets error
		// -1. Activation resolves the account only when registration returns OK, and the reply
		// carries the new status code and the serialised info.
		ClientInfo info = (ClientInfo)decodeBody(msg);
		if (info != null) {
			ClientInfo newInfo = service.activate(info.getClient(), info.getSerial());			
			sendReplyRaw(connection,msg,newInfo.getStatus().getCode(),Marshaller.toBytes(newInfo));			
		} else {
			replyWithErrorText(connection, msg, -1, "Info MUST not be null");
		}

	}
	
	protected <T> T decodeBody(SppMessage msg) throws IOException {
		T result = null;
		byte[] body = msg.getBody();
		if (body != null) {
			result = new Unmarshaller<T>(body).readObject();
		}
		return result;
	}


	/**
	 * Return a representation of the current license information
	 * @pre msg.getMessageType() == LICENSE
	 * @pre msg.getSubtype() == GET_LICENSE_DATA
	 */	
	private void handleLicenseQuery(AdminConnection connection, SppMessage msg) throws IOException {
		// Subtype 0 returns the current client info, serialised, with its status code as the reply
		// status.
		ClientInfo info = service.getSession().getClientInfo();
		sendReplyRaw(connection,msg,info.getStatus().getCode(),
					Marshaller.toBytes(info));
	}


	/* ******************************************************************
	 * ERROR HANDLING
	 * ******************************************************************/
		
	protected void sendErrorReply(AdminConnection connection, SppMessage request, int status, String reason) {
		sendErrorText(connection, 
				request.getTransactionId(), 
				request.getMessageType(), 
				request.getSubtype(), 
				status, reason);
	}
	
	protected void handleFailure(AdminConnection connection, SppMessage request, Throwable error, String reason) {
		LOG.error(reason, error);
		// Status -2 marks a missing component and -1 any other failure; the reply text adds the
		// exception's message.
		final int status = (error instanceof ComponentNotFoundException)
			? -2
			: -1;
		sendErrorReply(connection, request, status, reason+", because "+error.getMessage());
	}
	
}
