package com.b.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Container for a set of entries stored with a key of type {@link String} .
 */
public class WordMap<C> implements Iterable<String> {

	/** Core structure */
	private final HashMap<String, C> entries;

	// CONSTRUCTOR
	/**
	 * Creates a new empty instance
	 */
	public WordMap() {
		// With capacity 0, HashMap allocates its table on the first put.
		this(0);
	}

	/** Create a new instance with specified initial capacity (if known) */
	public WordMap(int size) {
		entries = new HashMap<>(size);
	}

	// BASICS
	@Override
	public String toString() {
		return "Word Container with " + size() + " entries";
	}

	/** Add an entry into this container */
	public void put(String entryKey, C entryValue) {
		entries.put(entryKey, entryValue);
	}

	/** Checks whether provided word is contained in this as an entry */
	public boolean contains(String entryKey) {
		return entries.containsKey(entryKey);
	}

	/** Get entry corresponding to provided key */
	public C get(String entryKey) {
		// Returns null both for an absent key and for a key stored with a null value. Use contains
		// to tell them apart.
		return entries.get(entryKey);
	}

	/** Iterator for keys contained in this */
	@Override
	public Iterator<String> iterator() {
		// The key and value views are live, so later puts and removes show through them.
		return entries.keySet().iterator();
	}

	/** Return content in a Collection */
	public Collection<C> values() {
		return entries.values();
	}

	/** Return array of words, sorted alphabetically */
	public String[] sortedKeys() {
		String[] words = new String[entries.size()];
		words = entries.keySet().toArray(words);
		Arrays.sort(words);
		return words;
	}

	// Look
	/** Return keySet size */
	public int size() {
		return entries.size();
	}

	/** Remove any occurrence of this key from this container */
	public boolean remove(String entryKey) {
		// Returns false when the key was mapped to null, even though the entry is still removed.
		return entries.remove(entryKey) != null;
	}
}
