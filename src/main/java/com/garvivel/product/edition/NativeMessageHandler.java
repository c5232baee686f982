/*
 * Base handler for one admin connection that decodes incoming messages and routes them either to
 * subclass hooks or to an event bus. On open it sends the local user name; each message is then
 * routed by type to reply handling, notification dispatch or unpacking of a packed client message,
 * and reading resumes after each one. Subclasses supply onRefresh, processPayload, onMessage and
 * setEnabledFlag.
 */
package com.garvivel.product.edition;

import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.admin.net.AdminConnection;
import com.ralmelix.admin.net.SingleConnectionHandler;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.protocol.error.ErrorMessage;
import com.ralmelix.serial.TypeRegistry;
import com.ralmelix.serial.Unmarshaller;
import com.ralmelix.livemark.home.admin.net.FileTag;
import com.ralmelix.livemark.service.ClientInfo;
import com.b.util.StringUtils;

import java.io.IOException;
import java.util.Map;

public abstract class NativeMessageHandler extends SingleConnectionHandler{
	
	/**
	 * Per-handler bus on which dispatchMessage posts status and license change notifications.
	 */
	private NotificationCenter eventBus = new NotificationCenter();
	
	static{
		// Runs once when the class loads, registering ClientInfo under id 3 and FileTag under id
		// 40.
		TypeRegistry.register(3, ClientInfo.class);
		TypeRegistry.register(40, FileTag.class);
	}
	
	@Override
	protected void onConnectionOpened(AdminConnection connection){
		super.onConnectionOpened(connection);
		// The first message carries the local user name as UTF-8 bytes.
		byte[] data = StringUtils.toUtf8Bytes(System.getProperty("user.name"));
		SppMessage versionMsg = new SppMessage(1, 1, 0, data);
		sendSafely(connection, versionMsg);
		connection.setIdleTimeout(5000);
	}
	
	public NotificationCenter getEventBus() {
		return eventBus;
	}

	@Override
	public void handleMessage(AdminConnection connection, SppMessage msg) throws IOException{
		// When bytes are already waiting, the idle timeout is set to 0 while this message is
		// handled.
		if (connection.pendingBytes() > 0){
			connection.setIdleTimeout(0);
		}
		
		switch (msg.getMessageType()){
			case 256:
				unpackMessage(connection, msg);
				break;
			case 257:
				handleReply(connection, msg);
				break;
			case 258:
				dispatchMessage(connection, msg);
				break;
			default:
				LOG.warn("Invalid message type: {}", msg.getMessageType());
		}
		// Reading resumes after every message, unknown types included, but not when a handler
		// throws.
		connection.resume();
	}
	
	protected void dispatchMessage(AdminConnection connection, SppMessage msg) throws IOException{
		String notificationName = null;
		Object notificationInfo = null;
		// Subtypes 1 and 2 become notifications, 4 triggers a refresh, 256 closes the connection,
		// and all others return without reading the body.
		switch(msg.getSubtype()){
			case 1:
				notificationName = "CPGarvivelStatusDidChange";
				break;
			case 2:
				notificationName = "CPGarvivelLicenseDidChange";
				break;
			case 4:
				onRefresh();
				break;
			case 256:
				connection.close();
				break;
			default:
				return;
		}
		// Only notification subtypes unmarshal the body, which must decode to a map that is posted
		// with this handler as sender.
		if(notificationName != null){
			Map<String, Object> notificationMap;
			Unmarshaller unmarshaller = new Unmarshaller(msg.getBody());
			notificationMap = (Map<String, Object>) unmarshaller.readObject();
			getEventBus().postNotification(notificationName, this, notificationMap);
		}
	}
	
	protected abstract void onRefresh();
	
	/**
	 * Returns false to have the connection closed.
	 */
	protected abstract boolean processPayload(AdminConnection connection, int flags, int subtype, int clientId, ErrorMessage err);
	
	private void handleReply(AdminConnection connection, SppMessage msg) throws IOException{
		// The reply body must decode to an ErrorMessage or null; any other type fails the cast
		// with ClassCastException.
		Object rv = new Unmarshaller(msg.getBody()).readObject();
		// A false return from the subclass closes the connection gracefully.
		if(!processPayload(connection, msg.getTransactionId(), msg.getSubtype(), msg.getExtra(), (ErrorMessage)rv)){
			connection.closeGracefully(true);
		}
	}
	
	protected abstract void onMessage(AdminConnection connection, SppMessage msg);
	
	private void handleFlagMessage(AdminConnection connection, SppMessage msg){
		// Only subtype 1 is handled: the flag is enabled exactly when extra equals 1, and every
		// other subtype is ignored.
		switch(msg.getSubtype()){
			case 1:
				setEnabledFlag(msg.getExtra() == 1);
				break;
		}
	}
	
	protected abstract void setEnabledFlag(boolean enabled);
	
	private void unpackMessage(AdminConnection connection, SppMessage msg){
		int subtype = msg.getSubtype();
		// The high 16 bits of extra carry the client id and the low 16 bits the real extra; e.g.
		// 0x00030005 gives client 3 and extra 5.
		int clientId = (msg.getExtra() & 0xFFFF0000) >>> 16;
		int extra = msg.getExtra() & 0xFFFF;
		SppMessage unpacked = new SppMessage(subtype, clientId, extra, msg.getBody());
		// The transaction id is copied so replies to the unpacked message still match the
		// original.
		unpacked.setTransactionId(msg.getTransactionId());
		// A rebuilt message of type 1 sets the enabled flag; any other type goes to the subclass.
		if(unpacked.getMessageType() == 1){
			handleFlagMessage(connection, unpacked);
		}else{
			onMessage(connection, unpacked);
		}
	}
	
	
}
