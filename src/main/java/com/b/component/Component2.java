package com.b.component;

public interface Component2 {
  void create(ComponentManager manager);

  void start();

  /**
   * True if the component has stopped.
   */
  boolean stop();

  void destroy();

  public enum ComponentState {
    INSTANTIATED,
    CREATED,
    STARTED,
    STOPPED,
    DESTROYED
  }
}
