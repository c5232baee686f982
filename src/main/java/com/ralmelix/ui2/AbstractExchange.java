/*
 * Gives Exchangeable implementations a default exchange that does nothing.
 */
package com.ralmelix.ui2;

public abstract class AbstractExchange implements Exchangeable {

	/**
	 * Never calls callback.refresh, so no completion is signalled.
	 */
	@Override
	public void exchange(Object data, SaveCallback callback) {
	}

}
