/*
 * Probes a fixed list of browser commands with `which` and opens the URL in the first one found.
 * Every other operation here returns a fixed value or does nothing, except `getSystemIdentifier`,
 * which is native.
 */
package jni.com.garvivel.os.linux;

import com.jalnedor.common.Foundation;
import com.store.platform.AppActions;

public class OSUtils implements jni.com.garvivel.os.OSUtils.IOSUtils {

	@Override
	public boolean openURL(String sURL) {
    	try{
    		// Candidates are tried in this order. The loop ends at the first one whose `which`
    		// lookup exits with status 0.
    		String [] brwsrs = {"mozilla-firefox", "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
    		String browser = null;  
    		for (int count=0; count<brwsrs.length && browser==null; count++)
    			if (Runtime.getRuntime().exec(new String[] {"which", brwsrs[count]}).waitFor() == 0)
    				browser = brwsrs[count];
    		if( browser == null )
    			Foundation.LOG.debug("no browser found");
    		else {
    			// The browser is started but not waited for, so true means only that the process
    			// was launched.
    			Runtime.getRuntime().exec(new String[] {browser, sURL});
    			return true;
    		}
    	}
    	catch( Exception e ) {
    		Foundation.LOG.error("Error looking for browsers", e);
    	}
		// Returns false when no browser was started.
		return false;
	}
	
	@Override
	public native byte[] getSystemIdentifier();

	@Override
	public String getTemporaryDirectory() {
		return "/tmp";
	}
	
	@Override
	public String getApplicationSupportDirectory() {
		// Returns null, so callers get no support directory on this platform.
		return null;
	}
	
	@Override
	public boolean copyFSObject(String srcPath, String toDir, String toName) {
		return false;
	}	
	
	@Override
	public void registerApplication(AppActions action) {
	}
}
