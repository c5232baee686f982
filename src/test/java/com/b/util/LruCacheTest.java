/*
 * Checks that a cache holding two entries drops the first key put once a third arrives, even
 * though that key was read just before.
 */
package com.b.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LruCacheTest {

  @Test
  public void holdsMaxSizeEntriesAndEvictsTheEldest() {
    LruCache<Integer> cache = new LruCache<Integer>(2);
    cache.put("a", 1);
    cache.put("b", 2);
    assertEquals(Integer.valueOf(1), cache.get("a"));
    cache.put("c", 3);
    assertNull(cache.get("a"));
    assertEquals(Integer.valueOf(2), cache.get("b"));
    assertEquals(Integer.valueOf(3), cache.get("c"));
  }
}
