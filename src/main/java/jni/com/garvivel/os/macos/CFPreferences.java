/*
 * Gives access to a native preferences store for one application name, in system or user scope.
 * The native library is loaded once, when the class initialises. The get, set, delete and
 * synchronize calls are all native, and no Java code here reads the two fields.
 */
package jni.com.garvivel.os.macos;

import jni.com.garvivel.os.NativeUtils;

class CFPreferences {

	private boolean system = false;
	private String application = null;

	static {
		NativeUtils.loadLibraryWithName("josutils", true);
	}
	
	/**
	 * The one-argument form always uses system scope.
	 */
	CFPreferences(String application) {
		this.system = true;
		this.application = application;
	}
	
	CFPreferences(String application, boolean isSystem) {
		this.system = isSystem;
		this.application = application;
	}

// Natives
//-------------------------------------------------------------------------------------------------------------
	
	public native byte[] getValue(String key, byte[] defaultValue);

	public native boolean setValue(String key, byte[] value);

	public native String getStringValue(String key, String defaultValue);

	public native boolean setStringValue(String key, String value);

	public native int getIntegerValue(String key, int defaultValue);

	public native boolean setIntegerValue(String key, int value);

	public native boolean deleteValue(String key);
	
	public native boolean synchronize();

}
