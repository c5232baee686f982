package com.ralmelix.ui2;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.exception.MessageException;
import com.ralmelix.notification.Notification;
import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.protocol.error.ErrorMessage;
import com.ralmelix.serial.Marshaller;
import com.ralmelix.serial.Unmarshaller;
import com.ralmelix.ui.AbstractFrameClient;
import com.ralmelix.ui.AbstractTransactionClient;
import com.garvivel.console.ConsoleLogin;
import com.garvivel.console.ConsoleResources;
import com.b.component.ManagedComponent;
import com.jalnedor.resources.ResourceManager;
import com.app.swing.HtmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Base class for components exchanging messages with the controller through the current connection.
 * It provides serialization-aware sends and receives, correlates requests with their responses
 * and tracks the callbacks whose data is still awaited.
 */
public abstract class MessageSession extends ManagedComponent implements AbstractTransactionClient.ReplyHandler, SaveCallback {
	protected static final Logger log = ConsoleResources.logger;
	/**
	 * the GUI resource bundle
	 */
	public static final ResourceManager messages = ConsoleResources.resources;
	/**
	 * Set while a sent message awaits its response.
	 */
	protected Boolean busy = false;
	/**
	 * A synchronized HashSet keyed by equals, so adding a callback twice keeps one entry.
	 */
	protected final Set<SaveCallback> waitingFor = Collections.synchronizedSet(new HashSet<SaveCallback>());
	/**
	 * Two-way data exchange with the controller, correlating request and response.
	 */
	public abstract class MessageExchange implements SaveCallback {
		private boolean waiting;

		protected MessageExchange() {
			this(null);
		}

		/**
		 * 0 before the first send, the send handle while awaiting a reply, and -1 once a reply or
		 * error arrives or a send has no connection. refresh sends only when the value is at most 0.
		 */
		private int responseCode;

		/**
		 * Create a request-response message exchange
		 * 
		 * @param msg
		 *          the request message, or null of it must be computed in getRequestMessage()
		 */
		protected MessageExchange(SppMessage msg) {
			this.request = msg;
		}

		/**
		 * The code is reset first, so the same response id no longer matches and the exchange may
		 * be sent again. notify runs in finally, so a waiter wakes even if unmarshalling fails.
		 */
		protected synchronized void processResponse(SppMessage msg, SaveCallback from) {
			resetCode();
			try {
				onStatus(msg.getExtra());
				byte[] body = msg.getBody();
				if (body != null)
					onData(deserialize(body), from);
			} catch (IOException e) {
				throw new FormattedException("Could not unmarshall data of " + msg, e);
			} finally {
				if (this.waiting)
					notify();
			}
		}

		private synchronized void resetCode() {
            setResponseCode(-1);
		}

		/**
		 * Wait for the response to be acknowledged
		 * 
		 * @param amount
		 *          a timeout
		 * @param unit
		 *          its unit
		 */
		public synchronized void waitForResponse(long amount, TimeUnit unit) {
			// Not reentrant. The request is sent while holding the monitor, and wait releases it.
			// An amount of 0 waits with no timeout. After a timeout the code still holds the
			// handle, for example 42, instead of -1.
			assert !this.waiting;
			try {
				this.waiting = true;
				refresh();
				wait(unit.toMillis(amount));
			} catch (InterruptedException e) {
				handleException(e);
			}
			// Cleared outside the try, so it is also reset after an interrupt.
			this.waiting = false;
		}

		/**
		 * Request or notification to send
		 */
		protected final SppMessage request;

		@Override

		public synchronized void refresh() {
			if (this.responseCode <= 0)
                setResponseCode(send(getRequest()));
			else
				log.warn("Message already sent for {}", this);
		}

		public synchronized int getResponseCode() {
			return this.responseCode;
		}

		/**
		 * @return the request to send for the exchange
		 */
		public SppMessage getRequest() {
			// Only checked when assertions are enabled.
			assert this.request != null : "Message not set for " + this + ". Provide it in the constructor if it is constant, or through getRequest() overriding if its contents may be variable";

			return this.request;
		}

		public void onData(Object serializable, SaveCallback from) {
			if (log.isDebugEnabled())
				;
		}

		protected void onStatus(Object status) {
			log.debug("{} received status {}", this, status);
		}

		/**
		 * Returning false makes onMessage treat the error as unhandled and call handleError.
		 * Override and return true to consume it.
		 */
		public boolean onError(ErrorMessage ingressData) {
			resetCode();
			waitingFor.remove(this);
			if (log.isErrorEnabled())
				log.error(this + " received error \"" + ingressData.message);
			return false;
		}

		/**
		 * @param code
		 */
		protected void setResponseCode(int code) {
            responseCode = code;
		}

		@Override
		public String toString() {
			return "MessageExchange {" + this.request + "," + this.responseCode + " }";
		}
	}

	/**
	 * An exchange the session waits for until its response arrives
	 */
	protected abstract class PlannedExchange extends MessageExchange {
		protected PlannedExchange() {
			this(null);
		}

		/**
		 * @param request
		 */
		protected PlannedExchange(SppMessage request) {
			super(request);
		}

		@Override
		public void refresh() {
			// Registered before sending, so a fast reply already finds it in waitingFor.
			waitFor(this);
			super.refresh();
		}

		@Override
		public void processResponse(SppMessage msg, SaveCallback from) {
			// Removed from waitingFor before the data is handled, so the last reply triggers
			// allResponsesReceived before its own onData.
			onReceived(this);
			super.processResponse(msg, from);
		}

		@Override
		public String toString() {
			return "Planned" + super.toString();
		}
	}

	public abstract class NotificationExchange extends PlannedExchange implements NotificationCenter.Observer {
		private String notificationName;

		protected NotificationExchange(String notificationName) {
			this(null, notificationName);
		}

		/**
		 * @param request
		 *          the request
		 * @param notificationName
		 *          the expected notification name if not bound to a response to the request
		 */
		protected NotificationExchange(SppMessage request, String notificationName) {
			super(request);
			this.notificationName = notificationName;
		}

		@Override
		public void onNotification(Notification notification) {
			// Only the "status" entry of the notification is used.
			Object status = notification.getUserInfo().get("status");
			if (status != null)
				onStatus(status);
		}

		@Override
		public void refresh() {
			// The observer is added before sending so an early notification is not missed. It is
			// added on every run and is not removed in this class.
			getConnection().getEventBus().addObserver(this, this.notificationName, null);

			super.refresh();
		}

		@Override
		public String toString() {
			return "Notification" + super.toString();
		}
	}

	protected final List<MessageExchange> exchanges = new ArrayList<MessageExchange>();

	/**
	 * Run every awaited callback; a copy is iterated since running may change the set
	 */
	@Override
	public void refresh() {
		for (SaveCallback callback : new ArrayList<SaveCallback>(this.waitingFor))
			callback.refresh();
	}

	/**
	 * Register for participation
	 * 
	 * @param source
	 */
	protected void waitFor(SaveCallback source) {
		this.waitingFor.add(source);
		if (log.isDebugEnabled())
			log.debug(this + " now waits for data of " + source.toString());
	}

	/**
	 * @param source
	 */
	protected void onReceived(Object source) {
		// An unknown or already-removed source only logs a warning. When the set becomes empty,
		// allResponsesReceived is called as a hook and its result is ignored.
		if (this.waitingFor.remove(source)) {
			if (log.isDebugEnabled())
				;
			if (this.waitingFor.isEmpty())
				allResponsesReceived();
		} else if (log.isWarnEnabled())
			log.warn(this + " received data for " + source + " I was not waiting for");
	}

	/**
	 * @return true if all awaited callbacks have posted their response
	 */
	protected boolean allResponsesReceived() {
		return this.waitingFor.isEmpty();
	}

	/**
	 * Dispatch a controller response to the exchange awaiting it
	 * 
	 * @param msg
	 *          the controller response
	 */
	protected synchronized void dispatchResponse(final SppMessage msg) {
		// Any reply clears busy. Only the first exchange whose handle equals the transaction id
		// gets it. A thread blocked in waitForResponse has it processed here; otherwise it is
		// deferred to the Swing event thread.
		endBusy();
		for (final MessageExchange exchange : this.exchanges) {
			if (exchange.getResponseCode() == msg.getTransactionId()) {
				if (exchange.waiting)
					exchange.processResponse(msg, this);
				else
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							exchange.processResponse(msg, MessageSession.this);
						}
					});
				return;
			}
		}
		// handleError leads to recover, which reruns every awaited callback. Only exchanges whose
		// code was reset are sent again.
		handleError(this + ": unsupported response message: " + msg);
	}

	protected synchronized <E extends MessageExchange> E addExchange(E exchange) {
		this.exchanges.add(exchange);
		return exchange;
	}

	public static <Ty> Ty deserialize(byte[] serialized) throws IOException {
		return new Unmarshaller<Ty>(serialized).readObject();
	}

	/**
	 * Prepare data for send in a message. If a checked exception occurs, the error handler{@link #handleExceptionDetail(String, Throwable)} is called with a
	 * descriptive exception and <code>null</code> is returned.
	 * 
	 * @param object
	 *          to serialize
	 * @return the bytes result of object marshalling, which may be null if an exception occurred
	 */
	public byte[] serialize(Object object) {
		// Returns null after a marshalling failure, which reaches the receiver as an empty body.
		byte[] serialized = null;
		try {
			serialized = Marshaller.toBytes(object);
		} catch (IOException e) {
			handleExceptionDetail("Error while serializing " + object, e);
		}
		return serialized;
	}

	/**
	 * @return the currently registered controller client
	 */
	public AbstractFrameClient getConnection() {
		ConsoleLogin login = getConnectionService();
		// Null when there is no login service or it has no client.
		return login != null ? login.getSessionState() : null;
	}

	/**
	 * @return the current connection service
	 */
	public ConsoleLogin getConnectionService() {
		return requireComponent(ConsoleLogin.class);
	}

	/**
	 * Called when a runtime exception occurs
	 * 
	 * @param e
	 */
	public void handleException(final Throwable e) {
		log.error("Unexpected exception", e);
		handleError(e.getClass().getName() + ": " + e.getMessage());
	}

	/**
	 * Called when a runtime exception occurs with a detailled logged message
	 * 
	 * @param msg
	 * @param e
	 */
	public void handleExceptionDetail(String msg, final Throwable e) {
		log.error(msg, e);
		handleError(msg + ". Detail: " + e.getClass().getName() + ": " + e.getMessage());
	}

	/**
	 * Recover from an error, or fail when there is no connection.
	 * 
	 * @param msg
	 *          a message describing the error
	 */
	@Override
	protected void handleError(String msg) {
		endBusy();
		log.warn("Error: {}", msg);
		// Without a connection nothing can be resent, so the error propagates.
		if (getConnection() != null)
			recover();
		else
			throw new FormattedException("Cannot recover from error without a connection");
	}

	protected void recover() {
		refresh();
	}

	/**
	 * Returns true only on the transition from idle to busy.
	 */
	public boolean beginBusy(String reason) {
		boolean changed = false;
		if (!this.busy) {
			this.busy = true;
			changed = true;
		}
		return changed;
	}

	public boolean endBusy() {
		boolean previous = false;
		if (this.busy) {
			this.busy = false;
			previous = true;
		}
		return previous;
	}

	/**
	 * Send a message to the controller
	 * 
	 * @param msg
	 * @return
	 */
	public int send(SppMessage msg) {
		return sendVia(msg, getConnection());
	}

	public int sendVia(SppMessage msg, AbstractFrameClient client) {
		// Stays -1 without a connection, the same value an exchange holds after a reset.
		int handle = -1;
		if (client != null) {
			// messages of type 258 do not mark the session busy
			if (msg.getMessageType() != 258)
				beginBusy(msg.toString());

			handle = client.send(msg, this);
			log.debug("{} sent {}", this, msg);
		} else {
			handleException(new MessageException("No connection to send message " + msg));
		}
		return handle;
	}

	@Override
	public synchronized void onMessage(AbstractTransactionClient client, int responseCode, int userCode, int extra, ErrorMessage msg) {
		boolean matched = false;
		for (MessageExchange exchange : this.exchanges) {
			if (exchange.getResponseCode() == responseCode) {
				// Only the first exchange with this handle is asked. Unless it returns true, the
				// generic error path runs.
				matched = exchange.onError(msg);
				break;
			}
		}
		if (!matched)
			handleError(messages.getString("NGRemoteSerial.19") + ":" + HtmlUtil.lineBreak() + msg + " on " + client);
	}

	protected void sendRequest(int requestType, int dataType) {
		sendRequest(requestType, dataType, 0);
	}

	protected void sendRequest(int requestType, int dataType, int code) {
		sendRequest(requestType, dataType, code, null);
	}

	protected void sendRequest(int requestType, int dataType, int code, byte[] body) {
		send(new SppMessage(requestType, dataType, code, body));
	}

	/**
	 * @return the bus where to register
	 */
	public NotificationCenter getNotificationCenter() {
		// Needs a live connection, because getConnection returns null without one.
		return getConnection().getEventBus();
	}

	@Override
	public void onReply(AbstractTransactionClient client, SppMessage msg) throws IOException {
		if (log.isTraceEnabled())
			;
		dispatchResponse(msg);
	}

	/**
	 * Pack an array
	 * 
	 * @param value
	 *          the array
	 * @return the serialized string
	 */
	public byte[] serializeChars(char[] value) {
		// A non-null array is sent as a String, not as a char array. Null is serialized as null.
		return serialize(value == null ? null : String.valueOf(value));
	}
}
