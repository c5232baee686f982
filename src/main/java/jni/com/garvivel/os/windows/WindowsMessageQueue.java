/*
 * Windows message queue whose creation, destruction, application monitoring and termination are
 * native, with the queue and listener passed as long handles. Setting a browser listener does not
 * store it: the listener only receives the Firefox directories listed in the registry.
 */
package jni.com.garvivel.os.windows;

import com.base.platform.browser.BrowserEventListener;
import com.garvivel.core.CoreResources;

import java.io.File;

import jni.com.garvivel.os.OSMessageQueue;

import org.slf4j.Logger;

public class WindowsMessageQueue extends OSMessageQueue 
{
    protected static final Logger log = CoreResources.logger;

    @Override
    protected native long create();
    @Override
    protected native void destroy(long queue);
    @Override
    protected native long startApplicationMonitor(long queue);
    @Override
    protected native void stopApplicationMonitor(long queue, long listener);

    @Override
    public native int terminateApplication(long queue, long listener, String applicationIdentifier, String userName);
    
    
    @Override
    public void setBrowserEventListener(BrowserEventListener listener)
    {
        // A null listener is ignored. Directories that no longer exist on disk are skipped, and
        // this first call into WinHomeUtils also initializes that class, loading "jhome".
        if (listener != null)
        {
            for (String path : WinHomeUtils.getFirefoxRegistryDirectories())
            {
                File dir = new File(path);
                
                if (dir.exists())
                {
                    listener.onDirectoryFound(dir);
                }
            }
        }
    }

}
