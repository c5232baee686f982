/*
 * Callbacks for string key/value pairs being updated, changed, added or removed; only onUpdate
 * returns a result.
 */
package com.ralmelix.livemark.home.admin;

public interface ValueListener {
	boolean onUpdate (String key, String value);

	void onChange (String key, String value);

	void onAdd (String key, String value);

	void onRemove (String key, String value);
}
