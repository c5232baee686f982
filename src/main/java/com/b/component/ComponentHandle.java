package com.b.component;

import com.b.component.Component2.ComponentState;

/**
 * Wraps one component and tracks its ComponentState. In the manager's handles, calls made in the
 * wrong state only log a warning.
 */
public interface ComponentHandle<C extends Component2> {
  C getComponent();

  /**
   * Creates the component.
   */
  void create();

  /**
   * Starts the component. The component must have been created ({@code state == CREATED} or {@code STOPPED}).
   */
  ComponentHandle<C> start();

  /**
   * Stops the component. The component must have been started ({@code state == STARTED}).
   */
  ComponentHandle<C> stop();

  /**
   * Destroys the component and removes this handle from its manager. A started component is stopped first.
   */
  void destroy();

  ComponentState getState();

  boolean isStarted();
}
