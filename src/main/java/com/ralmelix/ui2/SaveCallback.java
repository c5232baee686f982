package com.ralmelix.ui2;

/**
 * Callback notified when an exchange has completed.
 */
public interface SaveCallback {

	/**
	 * Called when the operation has finished
	 */
	void refresh();
}
