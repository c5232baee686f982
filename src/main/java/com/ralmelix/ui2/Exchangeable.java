package com.ralmelix.ui2;

/**
 * An object that data can be exchanged with.
 */
public interface Exchangeable {

	/**
	 * Start the exchange to send and receive data.
	 * 
	 * @param out data out to transmit
	 * @param callback the callback to notify
	 */
	void exchange(Object out, SaveCallback callback);
}
