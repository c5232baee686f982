package com.b.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Class to help instantiate objects, using their constructor method.<br>
 * Aims to provide a more "standard" instantiation method, similar to java.lang.reflect.Constructor but more
 * accessible.<br>
 * Provide better flexibility/error containment than simple InstantationException invocation of java.lang.Class
 * newInstance() method.<br>
 * 
 * @see java.lang.reflect.Constructor
 * @see java.lang.Class#newInstance()
 */
public class Instantiator {

	/** Private constructor, no instantiation allowed. */
	private Instantiator() {
	}

	/**
	 * @param clazz
	 *            Type of the object to create
	 * @param params
	 *            Parameter set of the used constructor
	 * @param paramTypes
	 *            Explicits types of parameters (used by the constructor). If not provided (null), the types of the given
	 *            parameters are automatically applied. You may pass an empty array to target a constructor with no
	 *            arguments.
	 * @return The created object
	 * @throws InvocationTargetException
	 *             If the object could not have been instantiated following parameters. In addition, the attribute
	 *             targetException of classException would provide you with the subsequent exception
	 */
	public static <T> T newInstance(final Class<T> clazz, final Object[] params, final Class<?>[] paramTypes) throws InvocationTargetException {

		// Types stay null only when both arrays are null. The no-argument path is then used.
		Class<?>[] types = null;
		// 1 : construct parameter list
		if (paramTypes != null) {
			types = paramTypes;
		} else if (params != null) {
			types = new Class[params.length];
			for (int i = 0; i < params.length; i++) {
				// The runtime class must match the declared parameter type exactly, so a
				// constructor taking a supertype or a primitive such as int is not found. Pass
				// paramTypes in that case. A null element throws NullPointerException here,
				// outside the wrapping try.
				types[i] = params[i].getClass();
			}
		}

		final Object instance;
		try {
			// 2 : get the correct constructor
			if (types != null) {
				// getConstructor only finds public constructors.
				final Constructor<T> construct = clazz.getConstructor(types);
				// 3 : create the object
				instance = construct.newInstance(params);
			} else {
				instance = clazz.newInstance();
			}
		} catch (Exception e) {
			// Container for any other exception (ie: NullPointerException),
			throw new InvocationTargetException(e, "Object creation failed");
		}
		// 4 : send back the object
		return (T) instance;
	}
}
