/*
 * Component that registers itself as a listener of its manager when created and tracks the
 * components it obtained as hard requirements. requireComponent looks up a type and records the
 * instance it finds. When a recorded instance later reports STOPPED, this component stops its own
 * handle; that stop fires STOPPED in turn, so components requiring this one follow. findComponent
 * does the same lookup without recording, and requireStarted checks the state without recording.
 */
package com.b.component;

import java.util.Collection;
import java.util.LinkedHashSet;

import app.annotation.NonNull;

import com.ralmelix.exception.FormattedException;
import com.b.component.Component2.ComponentState;

/**
 * {@code ManagedComponent} is a {@link BaseComponent} that defines methods useful for dependency
 * management.<br/>
 * <br/>
 * You can define two kinds of dependencies:
 * <ul>
 * <li>Hard dependencies, via {@link #requireComponent(Class)}/{@link #requireStarted(Class)}</li>
 * <li>Soft dependencies, via {@link #findComponent(Class)}</li>
 * </ul>
 *
 */
public abstract class ManagedComponent extends BaseComponent implements ComponentListener {
  /**
   * Compared by equals. Entries are never removed, so a dependency that stops and restarts
   * triggers another stop each time it stops.
   */
  private final Collection<Component2> dependencies = new LinkedHashSet<Component2>();

  protected <T extends Component2> T findComponent(Class<T> componentClass) {
    return getManager().getComponent(componentClass);
  }

  @Override
  public void create(ComponentManager manager) {
    super.create(manager);
    // Added after the manager is set. The listener receives state changes of every component, its
    // own included.
    getManager().addListener(this);
  }

  @NonNull
  protected <T extends Component2> T requireComponent(Class<T> componentClass) {
    T t = getManager().getComponent(componentClass);
    if (t == null) {
      throw new ComponentNotFoundException(componentClass, getManager());
    }
    dependencies.add(t);
    return t;
  }

  @NonNull
  protected <T extends Component2> T requireStarted(Class<T> componentClass) {
    // getHandle throws IllegalArgumentException when several components match. This method throws
    // ComponentNotFoundException when none matches, and IllegalHandleStateException unless the
    // match is STARTED.
    ComponentHandle<T> componentHandle = getManager().getHandle(componentClass);
    if (componentHandle == null) {
      throw new ComponentNotFoundException(componentClass, getManager());
    }
    if (componentHandle.getState() != ComponentState.STARTED) {
      throw new IllegalHandleStateException(componentHandle, ComponentState.STARTED);
    }
    return componentHandle.getComponent();
  }

  @Override
  public void onStateChanged(Component2 component, ComponentState state) {
    switch (state) {
      default:
        break;
      case STOPPED:
        if (dependencies.contains(component)) {
          stopOnDependencyStop(component);
        }
        break;
    }
  }

  protected void stopOnDependencyStop(@NonNull Component2 component) {
    log.warn("Stopping " + this + " because required " + component + " has stopped");
    // Null when no handle is registered for this class. Stopping a handle that is not STARTED only
    // logs a warning.
    ComponentHandle<? extends Component2> state = getState();
    if (state != null) {
      state.stop();
    }
  }

  /**
   * Thrown when a required component was not found in the ComponentManager.
   */
  public static class ComponentNotFoundException extends ComponentException {
    public ComponentNotFoundException(Class aClass, ComponentManager manager) {
      super("Component \"" + aClass.getName() + "\" was not found in " + manager);
    }
  }

  /**
   * Root exception class.
   */
  public static class ComponentException extends FormattedException {
    public ComponentException(String s) {
      super(s);
    }

    public ComponentException(String message, Throwable e) {
      super(message, e);
    }
  }

  public static class IllegalHandleStateException extends ComponentException {
    private ComponentHandle handle;

    public IllegalHandleStateException(ComponentHandle handle, String message) {
      this(handle, message, null);
    }

    public IllegalHandleStateException(ComponentHandle handle, String message, Exception cause) {
      super(message, cause);
      this.handle = handle;
    }

    public IllegalHandleStateException(ComponentHandle handle, ComponentState state) {
      // Builds a message such as "Expected component X to be STARTED but was CREATED" from the
      // handle's component and current state.
      this(handle, "Expected component " + handle.getComponent() + " to be " + state + " but was " + handle.getState());
    }

    public ComponentHandle getHandle() {
      return handle;
    }
  }
}
