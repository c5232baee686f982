package jni.com.garvivel.os.windows;

import com.jalnedor.common.Foundation;
import com.store.platform.AppActions;

import org.slf4j.Logger;

public class OSUtils implements jni.com.garvivel.os.OSUtils.IOSUtils {

    protected static final Logger log = Foundation.LOG;
    
    public static final String INTERNET_SETTINGS = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    public static final String INTERNET_SETTINGS_CONNECTIONS = INTERNET_SETTINGS + "\\Connections";
    
    public static final int ERROR_MOD_NOT_FOUND = 126; // the module (or one of its dependencies) could not be found
    public static final int ERROR_BAD_EXE_FORMAT = 192; // the module has a incorrect format (32 versus 64 bits typically)
    
    /**
     * Unknown codes yield an empty string, never null, so callers can log the result directly.
     */
    public String getErrorDescription(int errorCode)
    {
    	String desc = "";
    	
    	switch (errorCode)
        {
    	case ERROR_BAD_EXE_FORMAT: desc = "the module has a incorrect format (32 versus 64 bits typically)"; break;
    	case ERROR_MOD_NOT_FOUND:  desc = "the module (or one of its dependencies) could not be found";       break;
        }
    	
    	return desc;
    }
    
    @Override
    public native byte[] getSystemIdentifier();

    @Override
    public boolean openURL(String url)
    {
    	boolean result = false;

    	try
    	{
    		// This will launch the user default html / url handler
    		Process process;
    		// Passing the URL as its own array element keeps it a single argument to the handler.
    		process = Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
    		// True as soon as the handler process starts; nothing waits for it, so a URL the
    		// handler later fails to open still counts as success.
    		result  = process != null;
    	}
    	catch (Exception except)
    	{
    		OSUtils.log.error("Native OpenURL failed", except);
    	}

        return result;
    }
    
    // Gets the full path of the temporary directory.
    @Override
    public native String getTemporaryDirectory();
    
    // Gets the full path of the application support directory.
    @Override
    public native String getApplicationSupportDirectory();
    
    // Not supported on Windows.
    @Override
    public boolean copyFSObject(String source, String destination, String overwrite)
    {	
    	// Always false, so callers must not treat this as a completed copy.
    	return false;
    }
    
    @Override
    public void registerApplication(AppActions actions) {
    	// do nothing here
    }

}
