/*
 * Keeps named attribute values in a hash map and logs a warning through the shared logger whenever
 * a set replaces an existing non-null value.
 */
package com.b.component;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;

import com.jalnedor.common.Foundation;

public class AttributeStore implements Attributes2 {
  protected static final Logger log = Foundation.LOG;
  private final Map<String, Object> attributes = new HashMap<String, Object>();

  @Override
  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  @Override
  public Iterator<String> attributeNames() {
    return attributes.keySet().iterator();
  }

  @Override
  public Object setAttribute(String name, Object value) {
    Object old;
    // The read and the put share one lock on the map, so the warning names the value that the put
    // replaces. The method returns that previous value, which is null when the key was absent.
    synchronized (this.attributes) {
      old = this.attributes.get(name);
      if (old != null && log.isWarnEnabled()) {
        log.warn("Overwritten value " + old + " with " + value + " for attribute \"" + name + "\" of " + this);
      }
      old = this.attributes.put(name, value);
    }

    return old;
  }
}
