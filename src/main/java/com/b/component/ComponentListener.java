package com.b.component;

import com.b.component.Component2.ComponentState;

public interface ComponentListener {
  /**
   * The specified component changed its state.
   *
   * @param state new component state
   */
  void onStateChanged(Component2 component, ComponentState state);
}
