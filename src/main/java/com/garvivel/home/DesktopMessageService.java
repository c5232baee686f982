/*
 * Wraps a native OS message queue as a component. create() builds the queue for the running system
 * and wires browser events to a dispatcher, and start() and stop() run the queue alongside the
 * component lifecycle. The public methods pass application handlers and termination requests
 * straight to the queue. Everything goes through the queue field, so these calls need create()
 * first and fail after destroy().
 */
package com.garvivel.home;

import com.ralmelix.livemark.home.admin.UpdateTask;
import com.ralmelix.livemark.home.admin.ValueListener;
import com.b.component.BaseComponent;
import com.b.component.ComponentManager;
import com.garvivel.livemark.browser.BrowserEventDispatcher;
import com.garvivel.livemark.browser.DefaultBrowserEventHandler;
import com.garvivel.livemark.browser.SharedBrowserEventHandler;
import com.store.platform.OperatingSystem;

import jni.com.garvivel.os.NativeUtils;
import jni.com.garvivel.os.OSMessageQueue;
import jni.com.garvivel.os.macos.OSXMessageQueue;
import jni.com.garvivel.os.windows.WindowsMessageQueue;

public class DesktopMessageService extends BaseComponent implements UpdateTask {

    // traps os messages
    OSMessageQueue m;

    @Override
    public void create(ComponentManager m) {
        super.create(m);
        if (NativeUtils.getSystemFamily() == OperatingSystem.MacOS)
            this.m = new OSXMessageQueue();
        else
            this.m = new WindowsMessageQueue();
        // The dispatcher gets the default handler and then the shared singleton before it is
        // attached to the queue.
        BrowserEventDispatcher l = BrowserEventDispatcher.forManager(this.getManager());
        l.addHandler(new DefaultBrowserEventHandler());
        l.addHandler(SharedBrowserEventHandler.getInstance());
        this.m.setBrowserEventListener(l);
    }

    @Override
    public void destroy() {
        m = null;
        super.destroy();
    }

    @Override
    public void start() {
        super.start();
        // The component is started before the queue, and stop() reverses that order.
        m.start();
    }

    @Override
    public boolean stop() {
        m.stop();
        return super.stop();
    }

    @Override
    public void run() {
        // Dummy method, we use pass-through methods
        // to the message queue
    }

    public boolean addApplicationHandler(ValueListener listener) {
        return m.addApplicationEventHandler(listener);
    }

    public boolean removeApplicationHandler(ValueListener listener) {
        return m.removeApplicationEventHandler(listener);
    }

    public int terminateApplication(String identifier, String userName) {
        return m.terminateApplication(identifier, userName);
    }
}
