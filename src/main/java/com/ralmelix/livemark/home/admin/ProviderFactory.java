/*
 * Maps the native system family to a user provider class, macOS to OSXUserProvider and Windows to
 * WindowsUserProvider; the caller instantiates the class it gets.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.exception.FormattedException;

import jni.com.garvivel.os.NativeUtils;
import jni.com.garvivel.os.macos.OSXUserProvider;
import jni.com.garvivel.os.windows.WindowsUserProvider;

/**
 * Picks the user provider of the platform.
 */
public final class ProviderFactory {

	private ProviderFactory() {
	}

	public static Class<? extends UserProvider> getProviderClass() {
		switch (NativeUtils.getSystemFamily()) {
			case MacOS:
				return OSXUserProvider.class;
			case Windows:
				return WindowsUserProvider.class;
			default:
				// Any other family throws, with the family named in the message.
				throw new FormattedException("Unsupported OS type=" + NativeUtils.getSystemFamily());
		}
	}
}
