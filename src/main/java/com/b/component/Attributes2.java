/*
 * Contract for reading, listing and replacing string-keyed attribute values.
 */
package com.b.component;

import java.util.Iterator;

public interface Attributes2 {
  Object getAttribute(String key);

  Iterator<String> attributeNames();

  Object setAttribute(String name, Object value);
}
