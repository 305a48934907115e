/*
 * Stand-in for a class of the z/OS host's Java SDK, which is not available here
 * (see stubs/README.md). Not part of the library's jar.
 */
package com.ibm.os390.security;

import java.util.Locale;

public class PlatformThread {

	private PlatformThread() {
	}

	/**
	 * @return the login name of the process, in upper case as z/OS user ids are
	 */
	public static String getUserName() {
		return System.getProperty("user.name").toUpperCase(Locale.ROOT);
	}
}
