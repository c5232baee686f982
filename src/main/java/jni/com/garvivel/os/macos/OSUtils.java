/*
 * Passes URL opening, the system identifier, directory lookups and file copying to native code. It
 * also registers an action object's `stop`, `about` and `preferences` methods as application
 * handlers.
 */
package jni.com.garvivel.os.macos;

import com.jalnedor.common.Foundation;
import com.store.platform.AppActions;
import com.base.app.AppHandlers;

public class OSUtils implements jni.com.garvivel.os.OSUtils.IOSUtils {

	@Override
	public native boolean openURL(String sURL);

	@Override
	public native byte[] getSystemIdentifier();

	@Override
	public native String getTemporaryDirectory();
	
	@Override
	public native String getApplicationSupportDirectory();
	
	@Override
	public native boolean copyFSObject(String srcPath, String toDir, String toName);

	@Override
	public void registerApplication(AppActions action) {
		try	{
			// Each lookup uses `getDeclaredMethod` with no parameters, so it finds only methods
			// declared on the action's own class. If a lookup fails, handlers already set stay
			// set, the rest are skipped and the error is logged.
			AppHandlers.setStopHandler( action, action.getClass().getDeclaredMethod("stop", (Class[])null) );
			AppHandlers.setAboutHandler( action, action.getClass().getDeclaredMethod("about", (Class[])null) );
			AppHandlers.setPreferencesHandler( action, action.getClass().getDeclaredMethod("preferences", (Class[])null) );
		}
		catch( Exception e ) {
			Foundation.LOG.error( "error while initializing OS X handlers", e );
		}
	}
}
