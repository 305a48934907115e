package com.ibm.jzos;

/**
 * Thrown when a z/OS service ends with a non-zero return code.
 */
public class RcException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int rc;

	public RcException(String msg, int rc) {
		super(msg + " (rc=" + rc + ")");
		this.rc = rc;
	}

	/**
	 * @return the return code of the failed service
	 */
	public int getRc() {
		return rc;
	}
}
