/*
 * Instantiates a class by name via its no-argument constructor, with an unchecked cast to the
 * caller's type.
 */
package com.brilabex.common.utils;

public class ClassUtilities {

	public static <T> T createInstance(String className) throws Exception {
		T newInstance = null;

		try {
			// Use the default constructor
			newInstance = (T)Class.forName(className).newInstance();
		} catch (Exception x) {
			// Every failure is rewrapped with the class name, original kept as cause.
			String errMsg = String.format("unabled to create new instance [class: %s]", className);
			throw new Exception(errMsg, x);
		}

		return newInstance;
	}

}
