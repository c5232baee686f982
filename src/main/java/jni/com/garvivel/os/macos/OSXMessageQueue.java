/*
 * A message queue whose creation, destruction, application monitoring and termination are native,
 * with the queue and the monitor passed as long handles. Browser event listeners are ignored.
 */
package jni.com.garvivel.os.macos;

import com.base.platform.browser.BrowserEventListener;
import com.garvivel.core.CoreResources;

import jni.com.garvivel.os.OSMessageQueue;

import org.slf4j.Logger;

public class OSXMessageQueue extends OSMessageQueue {

	protected static final Logger log = CoreResources.logger;
	
	@Override
	protected native long create();

	@Override
	protected native void destroy(long queue);
	
	@Override
	public void setBrowserEventListener( BrowserEventListener listener ) {
		// Browser events are not delivered on this platform.
	}
	
	@Override
	protected native long startApplicationMonitor(long queue);
	
	@Override
	protected native void stopApplicationMonitor(long queue, long applicationMonitor);
	
	/**
	 * Synchronized on the instance, so two termination requests through the same queue object
	 * never run at once.
	 */
	@Override
	public synchronized native int terminateApplication(long queue, long processID, String appPath, String appName);
}
