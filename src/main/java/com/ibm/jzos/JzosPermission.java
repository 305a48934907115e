package com.ibm.jzos;

import java.security.BasicPermission;

/**
 * A named permission checked before privileged z/OS services (e.g. "peekOSMemory", "WorkloadManager").
 */
public class JzosPermission extends BasicPermission {

	private static final long serialVersionUID = 1L;

	public JzosPermission(String name) {
		super(name);
	}
}
