/*
 * Loads the native library when the class initialises and gets user names and pictures from native
 * calls. The console device's owner is the active login, with the superclass as the fallback when
 * reading it fails with an I/O error. Every user is reported as local.
 */
package jni.com.garvivel.os.macos;

import com.ralmelix.livemark.home.admin.UserProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import jni.com.garvivel.os.NativeUtils;

public class OSXUserProvider extends UserProvider {

	static {
		NativeUtils.loadLibraryWithName("jhome", true);
	}

	@Override
	public native Map<String, String> getUserNames();

	/**
	 * The login of the user at the console: the owner of /dev/console.
	 */
	@Override
	public String getActiveLogin() {
		try {
			return Files.getOwner(Paths.get("/dev/console")).getName();
		} catch (IOException e) {
			return super.getActiveLogin();
		}
	}

	@Override
	public boolean isLocal(String userName) {
		return true;
	}
	
	@Override
	public byte[] getUserPicture(String userName) {
		return getUserPicturePNG(userName);
	}

	//
	// Natives
	//
	
	private static native byte[] getUserPicturePNG(String user);

}
