/*
 * Static helpers that read, write and delete Windows registry values through native methods. The
 * "josutils" library is loaded once, when the class is first initialized, so it is in place before
 * any native call runs. Callers pick a root hive by passing one of the integer codes below as
 * hKey.
 */
package jni.com.garvivel.os.windows;

import jni.com.garvivel.os.NativeUtils;

public class RegistryUtils {

	static {
		// Loading here rather than lazily matters, because a native method called before its
		// library is loaded throws UnsatisfiedLinkError.
		NativeUtils.loadLibraryWithName("josutils", true);
	}
	
	/**
	 * Hive codes run from 1 to 5.
	 */
	public static final int HKEY_CLASSES_ROOT   = 1;
	public static final int HKEY_CURRENT_CONFIG = 2;
	public static final int HKEY_CURRENT_USER   = 3;
	public static final int HKEY_LOCAL_MACHINE  = 4;
	public static final int HKEY_USERS          = 5;
	
	/**
	 * Private so the class is never instantiated, since every member is static.
	 */
	private RegistryUtils() {
		
	}

	public static native byte[]  getValue       (int hKey, String keyPath, String entryName);
	public static native boolean setValue       (int hKey, String keyPath, String entryName, byte[] data);
	public static native String  getStringValue (int hKey, String keyPath, String entryName);
	public static native boolean setStringValue (int hKey, String keyPath, String entryName, String value);
	public static native int     getIntegerValue(int hKey, String keyPath, String entryName);
	public static native boolean setIntegerValue(int hKey, String keyPath, String entryName, int value);
	public static native boolean deleteValue    (int hKey, String keyPath, String entryName);
	public static native boolean deleteNode     (int hKey, String keyPath);
	
}
