/*
 * Exercises ComponentManager's lifecycle with small test components. Recorder subclasses add
 * "create", "start", "stop" or "destroy" plus their class name to one static list, so a test can
 * compare the exact order of the calls. The tests cover starting in instantiation order and
 * stopping and destroying in reverse, a required component's stop reaching its dependent, and how
 * startAll handles a MessageException compared with other exceptions thrown from start.
 */
package com.b.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.b.component.Component2.ComponentState;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.exception.MessageException;

public class ComponentManagerTest {

  /**
   * Static and shared between tests, so each test that reads it clears it first.
   */
  static final List<String> events = new ArrayList<String>();

  public static class Recorder extends ManagedComponent {
    @Override
    public void create(ComponentManager manager) {
      super.create(manager);
      events.add("create " + getClass().getSimpleName());
    }

    @Override
    public synchronized void start() {
      super.start();
      events.add("start " + getClass().getSimpleName());
    }

    /**
     * Records the call and returns true without calling the superclass; destroy below works the
     * same way.
     */
    @Override
    public boolean stop() {
      events.add("stop " + getClass().getSimpleName());
      return true;
    }

    @Override
    public void destroy() {
      events.add("destroy " + getClass().getSimpleName());
    }
  }

  public static class First extends Recorder {
  }

  public static class Second extends Recorder {
  }

  public static class Dependent extends Recorder {
    @Override
    public synchronized void start() {
      // Calling requireComponent before the inherited start ties Dependent to First; the stop test
      // relies on this link.
      requireComponent(First.class);
      super.start();
    }
  }

  public static class Failing extends BaseComponent {
    @Override
    public synchronized void start() {
      throw new IllegalStateException("broken");
    }
  }

  public static class Refusing extends BaseComponent {
    @Override
    public synchronized void start() {
      throw new MessageException("some.key");
    }
  }

  @Test
  public void lifecycleRunsInOrderAndReachesTheFirstComponent() {
    events.clear();
    ComponentManager manager = new ComponentManager();
    ComponentHandle<First> first = manager.instantiateComponent(First.class);
    manager.instantiateComponent(Second.class);
    manager.startAll();
    manager.stopAll();
    assertEquals(ComponentState.STOPPED, first.getState());
    manager.destroyAll();

    // Start follows instantiation order, while stop and destroy run in reverse: Second before
    // First.
    assertEquals(java.util.Arrays.asList("create First", "create Second", "start First", "start Second",
        "stop Second", "stop First", "destroy Second", "destroy First"), events);
    assertEquals(ComponentState.DESTROYED, first.getState());
    // After destroyAll the manager no longer holds a handle for the class.
    assertNull(manager.getHandle(First.class));
  }

  @Test
  public void stoppingARequiredComponentStopsItsDependent() {
    events.clear();
    ComponentManager manager = new ComponentManager();
    ComponentHandle<First> first = manager.instantiateComponent(First.class);
    ComponentHandle<Dependent> dependent = manager.instantiateComponent(Dependent.class);
    manager.startAll();
    assertSame(first.getComponent(), manager.getComponent(First.class));

    first.stop();
    assertEquals(ComponentState.STOPPED, dependent.getState());
  }

  @Test
  public void startAllLogsMessageExceptionsAndWrapsOtherFailures() {
    ComponentManager manager = new ComponentManager();
    ComponentHandle<Refusing> refusing = manager.instantiateComponent(Refusing.class);
    manager.startAll();
    // A MessageException from start does not abort startAll; the component just stays CREATED.
    assertEquals(ComponentState.CREATED, refusing.getState());

    manager.instantiateComponent(Failing.class);
    try {
      // A different exception aborts startAll and arrives wrapped in a FormattedException whose
      // cause is the original exception.
      manager.startAll();
      fail("a failing start must abort startAll");
    } catch (FormattedException e) {
      assertEquals(IllegalStateException.class, e.getCause().getClass());
    }
    assertEquals(ComponentState.CREATED, refusing.getState());
  }
}
