/*
 * Minimal component that stores the manager passed to create. Its lifecycle methods do nothing
 * beyond waking waiters on start, and its stop always reports success.
 */
package com.b.component;

import org.slf4j.Logger;

import com.jalnedor.common.Foundation;

/**
 * Base {@link Component2} that keeps a reference to its {@link ComponentManager}.
 */
public abstract class BaseComponent implements Component2 {
  protected static final Logger log = Foundation.LOG;
  private ComponentManager manager;

  @Override
  public void create(ComponentManager manager) {
    this.manager = manager;
  }

  @Override
  public synchronized void start() {
    notifyAll();
  }

  @Override
  public boolean stop() {
    return true;
  }

  @Override
  public void destroy() {
  }

  public ComponentManager getManager() {
    return manager;
  }

  public ComponentHandle<? extends Component2> getState() {
    // Finds this component's handle by runtime class. The manager throws IllegalArgumentException
    // if several registered components match that class.
    return getManager().getHandle(getClass());
  }

  protected void handleError(String message) {
    log.error(message);
  }
}
