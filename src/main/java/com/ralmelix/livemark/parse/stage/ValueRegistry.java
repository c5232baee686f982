/*
 * Keeps two maps keyed by the same index, one for values and one for descriptions. register and
 * overwrite always update both, so an index either has both entries or neither.
 */
package com.ralmelix.livemark.parse.stage;

import java.util.HashMap;

/**
 * Store the map of values to descriptions
 *
 * @param <T> type of the values
 */
class ValueRegistry<T> {

    private HashMap<Integer, T> values = new HashMap<Integer, T>();
    private HashMap<Integer, String> descriptions = new HashMap<Integer, String>();

    public String getDescription(int index) {
        String result = descriptions.get(new Integer(index));
        // An unknown index gives "<undefined>" here, while getValue gives null.
        return result != null ? result : "<undefined>";
    }

    public T getValue(int index) {
        return values.get(new Integer(index));
    }

    public void register(T element, int index, String message) {
        // Adds only a new index. Registering index -1 twice throws, and the message names the
        // value already stored there.
        if (!values.containsKey(index)) {
            values.put(index, element);
            descriptions.put(index, message);
        } else
            throw new IllegalArgumentException("Value already used by " + values.get(index));
    }

    public void overwrite(T element, int index, String message) {
        // Replaces only an existing index and never creates one.
        if (values.containsKey(index)) {
            values.put(index, element);
            descriptions.put(index, message);
        } else
            throw new IllegalArgumentException("Value currently unused. Could not overwrite");
    }
}
