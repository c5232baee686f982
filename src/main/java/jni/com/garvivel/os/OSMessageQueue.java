package jni.com.garvivel.os;

import com.base.platform.browser.BrowserEventListener;
import com.ralmelix.livemark.home.admin.ValueListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the per-OS message queues. The queue is created by start and destroyed by stop; the
 * application monitor runs while at least one application event handler is registered. The
 * native monitor reports to the handlers through the application* and sessionDidChange methods.
 */
public abstract class OSMessageQueue {

    static {
        NativeUtils.loadLibraryWithName("jhome", true);
    }

    private final List<ValueListener> handlers = new CopyOnWriteArrayList<ValueListener>();

    private long queue;

    private long monitor;

    protected abstract long create();

    protected abstract void destroy(long queue);

    protected abstract long startApplicationMonitor(long queue);

    protected abstract void stopApplicationMonitor(long queue, long applicationMonitor);

    public abstract int terminateApplication(long queue, long applicationMonitor, String identifier, String userName);

    public abstract void setBrowserEventListener(BrowserEventListener listener);

    public synchronized void start() {
        if (queue == 0) {
            queue = create();
            if (queue != 0 && !handlers.isEmpty())
                monitor = startApplicationMonitor(queue);
        }
    }

    public synchronized void stop() {
        if (queue != 0) {
            if (monitor != 0)
                stopApplicationMonitor(queue, monitor);
            monitor = 0;
            destroy(queue);
            queue = 0;
        }
    }

    /**
     * @return false when the handler was already registered
     */
    public synchronized boolean addApplicationEventHandler(ValueListener handler) {
        if (handlers.contains(handler))
            return false;
        handlers.add(handler);
        if (queue != 0 && monitor == 0)
            monitor = startApplicationMonitor(queue);
        return true;
    }

    /**
     * @return false when the handler was not registered
     */
    public synchronized boolean removeApplicationEventHandler(ValueListener handler) {
        if (!handlers.remove(handler))
            return false;
        if (handlers.isEmpty() && monitor != 0) {
            stopApplicationMonitor(queue, monitor);
            monitor = 0;
        }
        return true;
    }

    /**
     * @return the number of application instances terminated
     */
    public synchronized int terminateApplication(String identifier, String userName) {
        final long q = queue;
        return q != 0 ? terminateApplication(q, monitor, identifier, userName) : 0;
    }

    // Called by the native application monitor

    /**
     * An application is launching for a user: every handler is asked (onUpdate), and a refusal
     * makes the monitor terminate it.
     */
    protected boolean applicationWillLaunch(String application, String login) {
        boolean allowed = true;
        for (ValueListener handler : handlers)
            allowed &= handler.onUpdate(application, login);
        return allowed;
    }

    protected void applicationDidLaunch(String application, String login) {
        for (ValueListener handler : handlers)
            handler.onChange(application, login);
    }

    protected void applicationDidTerminate(String application, String login) {
        for (ValueListener handler : handlers)
            handler.onAdd(application, login);
    }

    protected void sessionDidChange(String previousLogin, String login) {
        for (ValueListener handler : handlers)
            handler.onRemove(previousLogin, login);
    }
}
