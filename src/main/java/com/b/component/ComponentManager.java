/*
 * Registers components as handles in a list and drives each through create, start, stop and
 * destroy, notifying listeners after each state change. addComponent wraps a component in a
 * ComponentEntry, creates it and then appends the handle. Lookups walk that list with
 * ComponentIterator, matching by assignable type. Bulk start runs in registration order, while
 * bulk stop and destroy run in reverse. Start times sit in a shared map keyed by handle, and
 * setting STARTED consumes them.
 */
package com.b.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import app.annotation.NonNull;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.exception.MessageException;
import com.jalnedor.common.Foundation;
import com.b.component.Component2.ComponentState;

public class ComponentManager {
  protected static final Logger log = Foundation.LOG;
  /**
   * Insertion-ordered set, so listeners are called in the order they were added, and adding one
   * twice has no effect.
   */
  protected final Set<ComponentListener> listeners = new LinkedHashSet<ComponentListener>();
  /**
   * Keyed by handle, whose equality follows the component's equals, so entries for equal
   * components share one slot. A key present here marks a start in progress.
   */
  private final Map<ComponentHandle, Long> startTimes = new HashMap<ComponentHandle, Long>();

  public void addListener(ComponentListener componentListener) {
    synchronized (listeners) {
      listeners.add(componentListener);
    }
  }

  public void removeListener(ComponentListener componentListener) {
    synchronized (listeners) {
      listeners.remove(componentListener);
    }
  }

  private void fireStateChanged(Component2 component, ComponentState newState) {
    synchronized (listeners) {
      // Iterates a copy so that a listener may add or remove listeners, itself included, during
      // the callback without disturbing the loop. The lock is reentrant for the calling thread.
      for (ComponentListener componentListener : new LinkedHashSet<ComponentListener>(listeners)) {
        componentListener.onStateChanged(component, newState);
      }
    }
  }

  public ComponentManager() {
    this(new AttributeStore());
  }

  private final List<ComponentHandle<? extends Component2>> components = new ArrayList<ComponentHandle<? extends Component2>>();

  private final Attributes2 attributes;

  public ComponentManager(Attributes2 attributes2) {
    this.attributes = attributes2;
  }

  public <C extends Component2> C getComponent(Class<C> componentClass) {
    ComponentHandle<C> componentHandle = getHandle(componentClass);
    return componentHandle == null ? null : componentHandle.getComponent();
  }

  private <T extends Component2> Iterator<ComponentHandle<T>> iteratorOf(Class componentClass) {
    return new ComponentIterator<T>(componentClass);
  }

  public synchronized <T extends Component2> ComponentHandle<T> getHandle(Class<T> componentClass) {
    ComponentHandle<T> componentHandle = null;
    Iterator<ComponentHandle<T>> iterator = iteratorOf(componentClass);
    // One matching handle is returned, none gives null, and two or more throw. For example, asking
    // for Component2.class with two registered components throws, since both match.
    if (iterator.hasNext()) {
      componentHandle = iterator.next();
      if (iterator.hasNext()) {
        throw new IllegalArgumentException("There are multiple component instances of type " + componentClass);
      }
    }
    return componentHandle;
  }

  public synchronized <T extends Component2> Set<ComponentHandle<T>> getHandles(Class<T> componentClass) {
    Set<ComponentHandle<T>> handles = new LinkedHashSet<ComponentHandle<T>>();
    Iterator<ComponentHandle<T>> iterator = iteratorOf(componentClass);
    while (iterator.hasNext()) {
      handles.add(iterator.next());
    }
    return handles;
  }

  public <C extends Component2> ComponentHandle<C> addHandle(ComponentHandle<C> componentHandle) {
    synchronized (components) {
      components.add(componentHandle);
    }
    return componentHandle;
  }

  public void startAll() {
    synchronized (components) {
      for (ComponentHandle<? extends Component2> handle : components) {
        // A MessageException is logged and the loop moves on to the next handle. Any other failure
        // is wrapped and stops the remaining starts.
        try {
          handle.start();
        } catch (MessageException e) {
          log.error("Component \"" + handle.getComponent().getClass().getName() + "\" did not start correctly", e);
        } catch (Throwable e) {
          throw new FormattedException("Error while starting component \"" + handle.getComponent().getClass().getName() + "\" (" + handle.getState() + ")", e);
        }
      }
    }
  }

  protected ComponentHandle findHandle(Component2 component) {
    synchronized (components) {
      for (ComponentHandle<? extends Component2> handle : components) {
        // Matches by identity, not equals, so an equal but distinct component object is not found.
        if (handle.getComponent() == component) {
          return handle;
        }
      }
    }

    return null;
  }

  /**
   * A null handle, as findHandle returns for an unregistered component, yields null instead of
   * failing.
   */
  protected ComponentHandle stopHandle(ComponentHandle handle) {
    ComponentHandle r = null;
    if (handle != null) {
      r = handle.stop();
    }
    return r;
  }

  public ComponentHandle stopComponent(Component2 handle) {
    return stopHandle(findHandle(handle));
  }

  public void stopAll() {
    synchronized (components) {
      for (int i = components.size() - 1; i >= 0; i--) {
        components.get(i).stop();
      }
    }
  }

  public void destroyAll() {
    synchronized (components) {
      // Backward indices stay valid because each successful destroy removes its own handle from
      // this list; a forward iterator would see the list change under it. A started handle that
      // fails to stop stays listed.
      for (int i = components.size() - 1; i >= 0; i--) {
        components.get(i).destroy();
      }
    }
  }

  public <C extends Component2> ComponentHandle<C> addComponent(C component) {
    ComponentHandle<C> componentHandle = new ComponentEntry<C>(component);

    // The handle is created before it is registered, so while component.create runs the manager's
    // list does not yet include it.
    componentHandle.create();

    return addHandle(componentHandle);
  }

  public <C extends Component2> ComponentHandle<C> instantiateComponent(@NonNull Class<C> componentClass) {
    try {
      // Needs an accessible no-argument constructor. Any exception from construction or from
      // create is wrapped with the class name.
      C instance = componentClass.newInstance();
      return addComponent(instance);
    } catch (Exception e) {
      throw new FormattedException("Error while creating component of " + componentClass, e);
    }
  }

  /**
   * Synchronized on the manager, so concurrent calls of this method for one class create at most
   * one instance. Like getHandle, it throws when several matching handles exist.
   */
  public synchronized <C extends Component2> ComponentHandle<C> getOrInstantiate(@NonNull Class<C> componentClass) {
    ComponentHandle<C> handle = getHandle(componentClass);
    if (handle == null) {
      handle = instantiateComponent(componentClass);
    }
    return handle;
  }

  /*
   * Attribute implementation.
   */

  public Object getAttribute(String key) {
    return attributes.getAttribute(key);
  }

  public Iterator<String> attributeNames() {
    return attributes.attributeNames();
  }

  public Object setAttribute(String name, Object value) {
    return attributes.setAttribute(name, value);
  }

  /**
   * Handle holding one component and its lifecycle state. Each transition method checks the
   * current state and either performs the step or only logs a warning.
   */
  private class ComponentEntry<C extends Component2> implements ComponentHandle<C> {
    private final C component;

    private ComponentState state = ComponentState.INSTANTIATED;

    private ComponentEntry(@NonNull C component) {
      this.component = component;
    }

    @NonNull
    @Override
    public C getComponent() {
      return component;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      ComponentEntry<?> that = (ComponentEntry<?>) o;
      return !(component != null ? !component.equals(that.component) : that.component != null);
    }

    @Override
    public int hashCode() {
      return component != null ? component.hashCode() : 0;
    }

    @Override
    public void create() {
      switch (state) {
        case CREATED:
          log.warn("Component \"{}\" is already created", describe());
          break;

        // A destroyed handle may be created again. destroy has already removed it from the
        // manager's list, and create does not add it back.
        case INSTANTIATED:
        case DESTROYED:
          log.trace("Creating component {}", component);
          long started = System.nanoTime();
          component.create(ComponentManager.this);
          if (log.isDebugEnabled()) {
            long initTime = (System.nanoTime() - started) / 1000L;
            log.debug("=== Component " + describe() + " created in " + initTime + "\u00B5s");
          }
          setState(ComponentState.CREATED);
          break;

        case STARTED:
        case STOPPED:
          log.warn("Component \"{}\" is already created", describe());
          break;
      }
    }

    @Override
    public ComponentHandle<C> start() {
      switch (state) {
        case CREATED:
        case STOPPED:
          // Skips the component's start when this key is already timing a start, for example a
          // re-entrant start from inside component.start.
          if (!startTimes.containsKey(this)) {
            if (log.isTraceEnabled()) {
              log.trace("Starting component \"{}\"", describe());
            }
            startTimes.put(this, System.nanoTime());
            boolean started = false;
            try {
              component.start();
              // If component.start throws, the time is removed and the exception propagates with
              // the state unchanged, so a later start can try again.
              started = true;
            } finally {
              if (!started) {
                startTimes.remove(this);
              }
            }
          }
          // setState only switches to STARTED when it finds a recorded start time. In the
          // re-entrant case the inner call changes the state and fires once, and the outer call
          // finds no time and does nothing.
          setState(ComponentState.STARTED);
          break;

        case INSTANTIATED:
          log.warn("You must create() component \"{}\" before starting it", describe());
          break;

        case STARTED:
          log.warn("Component \"{}\" is already started", describe());
          // No start time was recorded, so setState returns early: no state change and no event.
          setState(ComponentState.STARTED);
          break;

        case DESTROYED:
          log.warn("Cannot restart destroyed component \"{}\"", describe());
          break;
      }
      return this;
    }

    @Override
    public ComponentHandle<C> stop() {
      switch (state) {
        case CREATED:
          log.warn("You must start() component \"{}\" in order to stop it", describe());
          break;

        case STARTED:
          // A false return keeps the state STARTED, so stop can be retried.
          if (component.stop()) {
            setState(ComponentState.STOPPED);
          } else {
            log.warn("Component \"{}\" did not stop successfully", describe());
          }
          break;

        case INSTANTIATED:
          log.warn("You must create() and start() component \"{}\" in order to stop it", describe());
          break;

        case STOPPED:
          log.warn("Component \"{}\" is already stopped", describe());
          break;

        case DESTROYED:
          log.warn("Cannot stop already-destroyed component \"{}\"", describe());
          break;
      }
      return this;
    }

    @Override
    public void destroy() {
      switch (state) {
        case STARTED:
          log.warn("Component \"{}\" is started. Stopping it before destroying it.", describe());
          stop();
          // If stopping failed, the handle stays started and registered. Otherwise execution falls
          // through to the destroy steps below.
          if (getState() != ComponentState.STOPPED) {
            break;
          }

        case CREATED:
        case STOPPED:
          component.destroy();
          setState(ComponentState.DESTROYED);
          // Removes the first listed handle equal to this one, that is, one wrapping an equal
          // component.
          components.remove(this);
          break;

        case INSTANTIATED:
          log.warn("You must create() component \"{}\" in order to destroy it", describe());
          break;

        case DESTROYED:
          log.warn("Component \"{}\" is already destroyed", describe());
          break;
      }
    }

    @Override
    public ComponentState getState() {
      return state;
    }

    @Override
    public boolean isStarted() {
      return state == ComponentState.STARTED;
    }

    private synchronized void setState(ComponentState newState) {
      switch (newState) {
        // For STARTED the recorded time is consumed. With none recorded, the method returns
        // without changing state or notifying listeners.
        case STARTED:
          Long time = startTimes.remove(this);
          if (time == null) {
            return;
          }

          if (log.isDebugEnabled()) {
            log.debug("=== Component " + describe() + " started in " + (System.nanoTime() - time) / 1000 + "\u00B5s");
          }
          break;
      }

      state = newState;
      if (log.isTraceEnabled()) {
        log.trace("Component \"" + describe() + "\" is " + newState);
      }
      // Listeners run after the state is assigned, so a listener that looks up this handle already
      // sees the new state.
      fireStateChanged(getComponent(), newState);
    }

    @Override
    public String toString() {
      return describe() + ": " + state;
    }

    private String describe() {
      return component.toString();
    }
  }

  /**
   * Iterates the component handles whose component is assignable to the specified type.
   */
  private class ComponentIterator<T extends Component2> implements Iterator<ComponentHandle<T>> {

    /**
     * Starts at -1 so that the constructor's advance lands on the first matching index. An index
     * equal to the list size means the iterator is exhausted.
     */
    private int index = -1;
    private final Class type;

    private ComponentIterator(Class type) {
      this.type = type;
      advance();
    }

    // Scroll to next.
    private void advance() {
      while (++index < components.size()) {
        ComponentHandle<? extends Component2> handle = components.get(index);
        // isAssignableFrom matches the type itself, its subclasses and its implementing classes.
        if (type.isAssignableFrom(handle.getComponent().getClass())) {
          return;
        }
      }
    }

    // True if there is a next entry.
    @Override
    public boolean hasNext() {
      return index < components.size();
    }

    // Implements Iterator#next.
    @Override
    public ComponentHandle<T> next() {
      ComponentHandle<? extends Component2> handle = components.get(index);
      advance();
      return (ComponentHandle<T>) handle;
    }

    @Override
    public void remove() {
      throw new FormattedException("Not allowed: stop & destroy it first.");
    }
  }

  // Instantiate and start.
  public <C extends Component2> C instantiateStarted(@NonNull Class<C> componentClass) {
    // If component.start throws, the component stays registered in the CREATED state and the
    // exception reaches the caller.
    return instantiateComponent(componentClass).start().getComponent();
  }
}
