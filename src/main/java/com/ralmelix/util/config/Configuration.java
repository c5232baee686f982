/*
 * Holds settings in three maps: user values, registered defaults, and an effective map that is the
 * defaults overlaid by the user values. Loading from a file or URL parses a property list into the
 * user map, then rebuilds the effective map. Reads check system properties first, then the
 * effective map. Writes update the maps in place and post a change notification naming the changed
 * keys. Only the user map is saved back to the file.
 */
package com.ralmelix.util.config;

import com.ralmelix.notification.NotificationCenter;
import com.jalnedor.common.Foundation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class Configuration {
	
	protected static final Logger log = Foundation.LOG;

	/**
	 * Set only after a successful read or a URL load; while it is null, save returns false.
	 */
	private File file;
	/**
	 * Guards against nested notifications while one is being posted.
	 */
	private boolean notifying;
	/** User values */
	private Map<String, Object> values;
	/** Default values */
	private Map<String, Object> defaultValues;
	/**
	 * Must always equal defaultValues overlaid by values. Writers patch it directly rather than
	 * calling recalculateEffective.
	 */
	private Map<String, Object> effectiveValues = new HashMap<>();

	public static final String KEYS = "Keys";
	public static final String NOTIFICATION_NAME = "UserDefaultsDidChange";

	public Configuration() {
		// The cast picks the Map constructor over the File and URL overloads, since null matches
		// all three.
		this((Map<String, Object>) null);
	}

	public Configuration(Map<String, Object> map) {
		values = (map == null) ? new HashMap<>() : new HashMap<>(map);
		recalculateEffective();
	}

	public Configuration(File source) {
		loadFrom(source);
	}

	public void loadFrom(File source) {
		if (source != null) {
			try {
				// If reading fails, the user map may still be null, so recalculateEffective below
				// replaces it with empty maps.
				readFile(source);
				file = source;
			} catch (IOException e) {
				log.error("snapshot failed: " + source, e);
				recalculateEffective();
			}
		} else {
			throw new IllegalArgumentException("Filepath (File) MUST not be null");
		}
	}

	private void readFile(File source) throws IOException {
		if (source.exists()) {
			InputStream input = new FileInputStream(source);
			readStream(input);
			input.close();
		} else {
			// A missing file is not an error: the configuration starts empty and file is still set
			// by loadFrom.
			recalculateEffective();
		}
	}

	/**
	 * Reads the configuration from the given URL.
	 *
	 * @param source the URL to read
	 * @throws IOException        Cant open file
	 * @throws URISyntaxException the resource as a URI
	 */
	public Configuration(URL source) throws IOException, URISyntaxException {
		if (source != null) {
			InputStream in = source.openStream();
			if (in != null) {
				readStream(in);
				in.close();
			} else {
				recalculateEffective();
			}
			// File(URI) only accepts file: URIs, so a resource inside a jar fails here after its
			// content has already been read.
			file = new File(source.toURI());
		} else {
			throw new IllegalArgumentException("Filepath (URL) MUST not be null");
		}
	}

	private void recalculateEffective() {
		if (values == null) {
			values = new HashMap<>();
		}
		if (defaultValues == null) {
			defaultValues = new HashMap<>();
		}
		effectiveValues = new HashMap<>(defaultValues);
		effectiveValues.putAll(values);
	}

	protected void readStream(InputStream input) {
		try {
			Object root = PropertyListSerializer.read(input);
			// A null root (nothing parsed) leaves values null, and recalculateEffective then turns
			// it into an empty map.
			if (root != null && !(root instanceof Map<?, ?>)) {
				log.warn("Invalid Property list. Should be a dictionary."); //$NON-NLS-1$
				values = new HashMap<>();
			} else {
				@SuppressWarnings("unchecked")
				Map<String, Object> dico = (Map<String, Object>) root;
				values = dico;
			}
		} catch (IOException e) {
			// On a parse failure the previous user map is kept.
			log.warn("Invalid livemark.cfg. Use default settings!", e);
		}
		recalculateEffective();
	}

	public boolean save() {
		// Save dictionary
		if(file != null) {
			try {
				OutputStream output = new FileOutputStream(file);
				try {
					// Defaults are not written, so they must be registered again after each load.
					PropertyListSerializer.write(output, values);
				} finally {
					output.close();
				}
				return true;
			} catch (Exception e) {
				log.error("failed to write config: " + file, e);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Domain 1 gives the defaults, 2 the user values, and any other number the effective map, all
	 * as read-only views.
	 */
	public Map<String, Object> getDictionary(int domain) {
		switch (domain) {
			case 1: // DEFAULT
				return Collections.unmodifiableMap(defaultValues);
			case 2: // USER
				return Collections.unmodifiableMap(values);
			default: // ALL
				return Collections.unmodifiableMap(effectiveValues);
		}
	}

	public Object getObject(String key) {
		// A JVM system property with the same key overrides every stored value and cannot be
		// changed through this class.
		Object value = System.getProperty(key);
		if (value == null) {
			value = effectiveValues.get(key);
		}
		return value;
	}

	public String getString(String key) {
		Object o = getObject(key);
		return (o instanceof String) ? (String) o : null;
	}

	public int getInt(String key) {
		Object o = getObject(key);
		// Floating-point values give 0, a Long is truncated to int, and a non-numeric string
		// throws NumberFormatException.
		return ((o instanceof Integer) || (o instanceof Long)) ? ((Number) o).intValue() : (o instanceof String) ? Integer.parseInt((String) o) : 0;
	}

	public long getLong(String key) {
		Object o = getObject(key);
		return ((o instanceof Integer) || (o instanceof Long)) ? ((Number) o).longValue() : (o instanceof String) ? Long.parseLong((String) o) : 0L;
	}

	public float getFloat(String key) {
		Object o = getObject(key);
		// Stored Integer or Long values give 0 here, not their numeric value.
		return ((o instanceof Float) || (o instanceof Double)) ? ((Number) o).floatValue() : (o instanceof String) ? Float.parseFloat((String) o) : 0f;
	}

	public boolean getBoolean(String key) {
		Object o = getObject(key);
		return (o instanceof Boolean) ? (Boolean) o : (o instanceof String) ? Boolean.parseBoolean((String) o) : false;
	}

	public Date getDate(String key) {
		Object o = getObject(key);
		return (o instanceof Date) ? (Date) o : null;
	}

	/**
	 * Returns the value as a list, or null if it is not a list
	 */
	public List<?> getList(String key) {
		Object o = getObject(key);
		return (o instanceof List<?>) ? (List<?>) o : null;
	}

	@SuppressWarnings("unchecked")
	public Map<String, ?> getMap(String key) {
		Object o = getObject(key);
		return (o instanceof Map<?, ?>) ? (Map<String, ?>) o : null;
	}

	/*
	 * Null-safe equality check
	 */
	private boolean equalValues(Object value1, Object value2) {
		return (value1 == null || value2 == null) ? value1 == value2 : value1.equals(value2);
	}

	public void setValue(String key, Object value, boolean defaultValue) {
		setValues(Collections.singletonMap(key, value), defaultValue);
	}

	public void registerDefaults(Map<String, Object> defaults) {
		setValues(defaults, true);
	}

	/**
	 * For each key not set by the user, the value goes into the effective map, and it is always
	 * recorded as a default. Example: defaults {a:1} and user {a:2}; setValues({a:3}, true) leaves
	 * effective a=2, sets default a=3 and sends no notification.
	 */
	public void setValues(Map<String, Object> map, boolean defaultValue) {
		Set<String> changedKeys = null;
		for (Map.Entry<String, Object> newEntry : map.entrySet()) { //update local maps
			if (!values.containsKey(newEntry.getKey())) { //user choice has precedence over default
				effectiveValues.put(newEntry.getKey(), newEntry.getValue());
				// Only default registrations that change the stored default are reported, and only
				// for keys the user has not overridden.
				if (defaultValue && !equalValues(defaultValues.get(newEntry.getKey()), newEntry.getValue())) {
					if (changedKeys == null) {
						changedKeys = new HashSet<>();
					}
					changedKeys.add(newEntry.getKey());
				}
			}
			defaultValues.put(newEntry.getKey(), newEntry.getValue());
		}
		if (changedKeys != null) {
			assert !changedKeys.isEmpty() : "internal inconsistency";
			notifyKeysChanged(changedKeys);
		}
	}

	private void notifyKeyChanged(String key) {
		notifyKeysChanged(Collections.singleton(key)); // notify clients
	}

	/**
	 * A change made by a listener while a notification is being posted is logged and never
	 * reported.
	 */
	private synchronized void notifyKeysChanged(Set<String> keys) {
		if (!notifying) {
			notifying = true;
			try {
				Map<String, Object> userInfo = Collections.singletonMap(KEYS, keys);
				NotificationCenter.getInstance().postNotification(NOTIFICATION_NAME, this, userInfo);
			} finally {
				notifying = false;
			}
		} else {
			log.warn("Keys change during notification dispatching.");
		}
	}

	/**
	 * The caller's map must be mutable, because entries with null values are removed from it.
	 * Changes are found by comparing a snapshot of the effective map with getObject after the
	 * update.
	 */
	public void updateValues(Map<String, Object> newvalues) {
		Map<String, Object> oldvalues = new HashMap<>(effectiveValues);
		Set<String> changedKeys = new HashSet<>();

		// entries with a null value are removed from the given map
		Iterator<String> newkeys = newvalues.keySet().iterator();
		while (newkeys.hasNext()) {
			String key = newkeys.next();
			if (newvalues.get(key) == null) {
				newkeys.remove();
				values.remove(key);
				// The key is removed from the effective map even if it has a default, unlike
				// setObject, which falls back to the default.
				effectiveValues.remove(key);
				if (!equalValues(oldvalues.get(key), getObject(key))) {
					changedKeys.add(key);
				}
			}
		}
		values.putAll(newvalues);
		effectiveValues.putAll(newvalues);

		for (String key : newvalues.keySet()) {
			if (!equalValues(oldvalues.get(key), getObject(key))) {
				changedKeys.add(key);
			}
		}
		if (!changedKeys.isEmpty()) {
			notifyKeysChanged(changedKeys);
		}
	}

	public void setObject(Object value, String key) {
		Object oldValue = getObject(key);
		if (value == null) {
			values.remove(key);
			// Removing a user value makes the default effective again, if one exists.
			Object defv = defaultValues.get(key);
			if (defv != null) {
				effectiveValues.put(key, defv);
			} else {
				effectiveValues.remove(key);
			}
		} else {
			values.put(key, value);
			effectiveValues.put(key, value);
		}
		// Compares with the value passed in, not with the new effective value. So removing a key
		// that has a default still notifies, even when the default equals the old value.
		if (!equalValues(oldValue, value)) {
			notifyKeyChanged(key);
		}
	}

	public void setString(String value, String key) {
		setObject(value, key);
	}

	public void setInt(int value, String key) {
		setObject(value, key);
	}

	public void setFloat(float value, String key) {
		setObject(value, key);
	}

	public void setBoolean(boolean value, String key) {
		setObject(value, key);
	}

	public void setDate(Date value, String key) {
		setObject(value, key);
	}

	public void setList(List<?> value, String key) {
		setObject(value, key);
	}

	public void setMap(Map<String, ?> value, String key) {
		setObject(value, key);
	}

	public void remove(String key) {
		setObject(null, key);
	}

	@Override
	public String toString() {
		return "Configuration in " + getFilePath();
	}

	public String getFilePath() {
		return (file == null) ? null : file.getAbsolutePath();
	}

}
