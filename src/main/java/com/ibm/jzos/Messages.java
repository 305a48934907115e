/*
 * Looks up message texts by key in a resource bundle that is loaded once, when the class is
 * initialised.
 */
package com.ibm.jzos;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the library, from the messages.properties resource.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.jzos.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key gives the key between exclamation marks, such as "!Exec.ReturnCode!",
			// rather than an exception.
			return '!' + key + '!';
		}
	}
}
