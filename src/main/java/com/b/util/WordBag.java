package com.b.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A container aimed at holding textual words, and associating them to a counter.<br>
 * A word is added into its container only once, each new identical word just increases the counter of the previous one. <br>
 * 
 */
public class WordBag implements Iterable<String> {
	/**
	 * Through the public methods, every stored count is at least 1, and a word whose count drops
	 * to 0 is removed.
	 */
	protected final HashMap<String, Count/* repetitions */> counts = new HashMap<String, Count>();

	// CONSTRUCTOR
	public WordBag() {
		super();
	}

	@Override
	public String toString() {
		return super.toString() + " { " + size() + " words }";
	}

	// BASICS
	public boolean contains(String word) {
		return counts.containsKey(word);
	}

	/**
	 * Iterator for keys.
	 * @see #entryIterator() to iterate both keys and values.
	 */
	@Override
	public Iterator<String> iterator() {
		return counts.keySet().iterator();
	}

	/** Iterator Key/value pairs. */
	public Iterator<Map.Entry<String, Count>> entryIterator() {
		return counts.entrySet().iterator();
	}

	public int size() {
		return counts.size();
	}

	/** Return sum of all counts in this container */
	public int totalCount() {
		int total = 0;
		for (final Count c : counts.values()) {
			total += c.value;
		}
		return total;

	}

	/** Get the number of occurrence of a particular word. -1 if word is not in this container. */
	public int countOf(String word) {
		final Count reps = counts.get(word);
		if (reps != null) {
			return reps.getValue();
		} else {
			// -1 can never be a stored count, so it distinguishes an absent word from any real
			// count.
			return -1;
		}
	}

	/** Returns keySet */
	public Set<String> words() {
		return counts.keySet();
	}

	/** Return array of words, sorted alphanumericaly */
	public String[] sortedWords() {
		String[] keys = new String[counts.size()];
		keys = counts.keySet().toArray(keys);
		Arrays.sort(keys);
		return keys;
	}

	/** Return array of words, sorted according to their number of occurrences, lowest first (Count.compareTo puts the highest first) */
	public String[] wordsByCount() {
		String[] keys = new String[counts.size()];
		keys = counts.keySet().toArray(keys);
		Arrays.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String arg0, String arg1) {
				return counts.get(arg1).compareTo(counts.get(arg0));
			}
		});
		return keys;
	}

	/**
	 * Return array of words, sorted according to their number of occurrences (reversed)<br>
	 * <i>Shorthand for just reversing array returned by {@link #wordsByCount()} will not work: to in case of similar
	 * values, original returned order would also be reversed.</i>
	 */
	public String[] wordsByCountDescending() {
		String[] keys = new String[counts.size()];
		keys = counts.keySet().toArray(keys);
		Arrays.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String arg0, String arg1) {
				return counts.get(arg0).compareTo(counts.get(arg1));
			}
		});
		return keys;
	}

	/** Sort keys by length. Short phrase end up at the end of the array */
	public String[] wordsByLength() {
		String[] keys = new String[counts.size()];
		keys = counts.keySet().toArray(keys);
		Arrays.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String arg0, String arg1) {
				// Longer words come first, for example "abc" before "ab". Words of equal length
				// are ordered by Count.compareTo.
				int result = Integer.valueOf(arg1.length()).compareTo(Integer.valueOf(arg0.length()));
				if (result == 0) {
					result = counts.get(arg0).compareTo(counts.get(arg1));
				}
				return result;
			}
		});
		return keys;
	}

	// CHANGE
	/**
	 * Put a word and explicit its count.
	 * @return the count put in this container
	 */
	private int putWithMode(final String word, final int count, MergeMode hint) {
		// Rejected before any change, so a failed call leaves the bag untouched.
		if (count <= 0) {
			throw new IllegalArgumentException("count must be a positive integer");
		}
		int result = count;
		final Count currentValue = counts.get(word);

		if (currentValue != null) {
			// Replace returns the new count and Ignore returns the existing one. Reset is never
			// routed here.
			switch (hint) {
				case Replace:
					currentValue.setValue(count);
					break;
				case Ignore:
					result = currentValue.getValue();
					break;
				case ThrowsException:
					throw new IllegalArgumentException("word '" + word + "' already present in this container");
				default:
					throw new IllegalArgumentException("Hint not supported for this operation: " + hint);
			}
		} else {
			counts.put(word, new Count(count));
		}
		return result;
	}

	/** put a word and explicit its count, without checking (performance) */
	private void putNew(final String word, final int count) {
		assert (!counts.containsKey(word)) : "Illegal state";
		counts.put(word, new Count(count));
	}

	/**
	 * Increase the number of occurrence of a particular phrase from the given counts.
	 * <p>
	 * If the word is not contained in this bag, it is added. It will thus appear as contained by {@link #contains(String)}
	 * @param count number of additional occurrences
	 * @return the new sum of occurrences
	 */
	private int addCount(final String word, final int count) {
		if (count <= 0) {
			throw new IllegalArgumentException("count must be a positive integer");
		}
		final Count currentValue = counts.get(word);

		if (currentValue != null) {
			// Example: a word held 2 times, plus 3, returns 5.
			return currentValue.increaseBy(count);
		} else {
			final Count newCount = new Count(count);
			counts.put(word, newCount);
			return count;
		}
	}

	/**
	 * Decrease the number of occurrence of a particular phrase from the given counts. Phrase is removed from list if its
	 * counter reach zero (or less) negative values are never stored here.
	 * <p>
	 * Does nothing (besides return value) if word is unknown.
	 * @param count number of occurrences to remove
	 * @return the new sum of occurrences
	 */
	private int removeCount(final String word, final int count) {
		int result = 0;
		if (count <= 0) {
			throw new IllegalArgumentException("count must be a positive integer");
		}
		final Count currentValue = counts.get(word);

		if (currentValue != null) {
			result = currentValue.decreaseBy(count);
			// Example: a count of 3 minus 5 removes the word and returns 0. An unknown word also
			// returns 0, so the result cannot tell the two cases apart.
			if (result <= 0) {
				counts.remove(word);
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Add a word to this container, and increment its counter by the default amount 1.
	 * @return the number of occurences of this word in this bag
	 */
	public int addOne(String word) {
		return addWithMode(word, 1, MergeMode.Add);
	}

	/**
	 * Add a word to this container, and increment its counter by the default specified number of occurrences.
	 * @return the number of occurences of this word in this bag
	 */
	public int add(String word, int count) {
		return addWithMode(word, count, MergeMode.Add);
	}

	/**
	 * Put a word to this container, and increment its counter according to specified hint.
	 * @return the number of occurrences of this word in this bag
	 */
	public int addOne(String word, MergeMode hint) {
		return addWithMode(word, 1, hint);
	}

	/** Explicit count of (possible new) word with customizable behavior */
	public int addWithMode(final String word, final int count, MergeMode hint) {
		// Reset is only meaningful in combine. Here it falls to the default branch and throws.
		switch (hint) {
			case Replace:
			case Ignore:
			case ThrowsException:
				return putWithMode(word, count, hint);
			case Add:
				return addCount(word, count);
			default:
				throw new IllegalArgumentException("Hint not supported for this operation: " + hint);
		}
	}

	/**
	 * Remove a word from this container.
	 * @return true if the word was eventually found and removed.
	 */
	public boolean remove(String word) {
		return counts.remove(word) != null;
	}

	/**
	 * Decrease the count of a word from this bag. If decreased count eventually reaches 0 (or negative number), it is removed from this bag.
	 * @param count must be a positive integer
	 * @return the count of the word in this bag, after subtraction (or 0 if word is not present in this bag).
	 */
	public int subtract(String word, int count) {
		return removeCount(word, count);
	}

	/**
	 * Append content of another wordBag to this one.
	 * 
	 * @param hint specify what to do in case both containers already hold similar words.
	 */
	public void mergeFrom(WordBag words, MergeMode hint) {
		final Iterator<Map.Entry<String, Count>> entry = words.counts.entrySet().iterator();
		while (entry.hasNext()) {
			final Map.Entry<String, Count> e = entry.next();
			// The source's full count is passed. If ThrowsException throws midway, entries merged
			// before the conflict remain.
			addWithMode(e.getKey(), e.getValue().value, hint);
		}
	}

	/**
	 * For each words of specified container, remove occurrence of it in this. Remaining words are keep with their counts. Does not
	 * provide additional count.
	 */
	public void removeAll(WordBag words) {
		final Iterator<String> ite = words.iterator();
		String w;
		while (ite.hasNext()) {
			w = ite.next();
			// The whole word is removed whatever its count in either bag.
			counts.remove(w);
		}
	}

	/** replace a key with another one */
	public void rename(final String oldWord, final String newWord) {
		// Returning early also skips the existence check, so renaming an absent word to itself
		// does not throw.
		if (oldWord.equals(newWord)) {
			return;
		}
		// Removed before the conflict check. A missing oldWord throws with the bag unchanged.
		final Count word = counts.remove(oldWord);
		if (word == null) {
			throw new IllegalArgumentException("Word " + oldWord + "cannot be found in this container.");
		}

		// put with conflict handling
		final Count second = counts.get(newWord);
		if (second != null) {
			// Counts are summed on conflict. Example: old 2 plus new 3 leaves newWord at 5.
			second.increaseBy(word.value);
		} else {
			counts.put(newWord, word);
		}
	}

	/**
	 * For every word of this bag present in specified bag, appends its count.
	 * @return a new WordBag
	 */
	public WordBag combine(WordBag words, MergeMode hint) {
		int count;
		String key;
		Map.Entry<String, Count> entry;
		WordBag result = new WordBag();

		// --- parse the receiving content
		Iterator<Map.Entry<String, Count>> it = counts.entrySet().iterator();
		while (it.hasNext()) {
			entry = it.next();
			key = entry.getKey();

			// --- check whether its value is present into the argument
			count = entry.getValue().value;
			// Only words present in both bags appear in the result. Ignore keeps this bag's count,
			// Replace takes the argument's, and Add sums them, for example 2 + 3 = 5.
			if (words.counts.containsKey(key)) {
				switch (hint) {
					case Ignore:
						break;
					case Replace:
						count = words.countOf(key);
						break;
					case Reset:
						count = 1;
						break;
					case Add:
						count += words.countOf(key);
						break;
					case ThrowsException:
					default:
						throw new IllegalArgumentException("Hint not supported for this operation: " + hint);
				}
				// Keys come from this bag's map and are therefore distinct, so the fresh result
				// never holds the key yet.
				result.putNew(key, count);
			}
		}
		return result;
	}

	// TYPES
	/**
	 * Counter object aimed at holding a word count, with optimised increase/decrease operation.
	 */
	public static class Count implements Comparable<Count> {
		public int value;

		/**
		 * Private, so only WordBag creates counters.
		 */
		private Count(int value) {
			this.value = value;
		}

		/** Increase counter and return new value */
		public int increaseBy(int i) {
			value += i;
			return value;
		}

		/** Decrease counter and return new value */
		public int decreaseBy(int i) {
			value -= i;
			return value;
		}

		/** Increase counter up to one unit, and return new value. */
		public int increment() {
			return ++value;
		}

		/** Decreases counter down to one unit, and return new value. */
		public int decrement() {
			return --value;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		/**
		 * Sort by reversed order, so a collection of Count put into a TreeSet will be sorted in descending order
		 * (highest counters first, lowest last)
		 */
		@Override
		public int compareTo(Count o) {
			// Example: comparing a count of 5 with one of 2 gives -3, so 5 sorts first.
			// Subtraction cannot overflow while counts stay positive.
			return o.value - value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	/** Hint on how to handle hold phrases. */
	public static enum MergeMode {
		/** keep both occurrences. */
		Add,
		/** Keep receiving occurrence value. */
		Ignore,
		/** Replace existing occurrence value with given one. */
		Replace,
		/** Halts and throws exception. */
		ThrowsException,
		/** Replace existing occurrence value to 1 */
		Reset
	}
}
