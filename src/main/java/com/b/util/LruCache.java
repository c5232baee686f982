/*
 * String-keyed cache backed by a synchronized LinkedHashMap that drops its eldest entry once a put
 * takes it past maxSize. The map keeps insertion order, so reads and re-puts of a key do not
 * change which entry goes first. A maxSize of zero or less makes puts and gets no-ops.
 */
package com.b.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<Ty> {
  private final Map<String, Ty> entries;

  public LruCache(int entrySize) {
    this.maxSize = entrySize;
    entries = Collections.synchronizedMap(new EvictingLinkedHashMap<String, Ty>(entrySize));
  }

  private volatile int maxSize;

  private class EvictingLinkedHashMap<Key, Value> extends LinkedHashMap<Key, Value> {
    private EvictingLinkedHashMap(int entrySize) {
      super(entrySize);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Key, Value> eldest) {
      // This runs after each put, so with maxSize 3 a fourth entry evicts the eldest and 3 remain.
      return size() > maxSize;
    }
  }

  public void put(String key, Ty ty) {
    if (maxSize > 0 && key != null) {
      entries.put(key, ty);
    }
  }

  public Ty get(String key) {
    if (maxSize > 0 && key != null) {
      return entries.get(key);
    }
    return null;
  }

  /**
   * Shrinking does not evict at once, and each later put removes at most one eldest entry. Only
   * zero clears the map.
   */
  public synchronized void setMaxSize(int maxSize) {
    this.maxSize = maxSize;
    if (maxSize == 0) {
      entries.clear();
    }
  }

  public void clear() {
    entries.clear();
  }
}
