package com.ibm.jzos;

/**
 * Thrown when a z/OS C runtime or UNIX service fails with an errno.
 */
public class ErrnoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errno;

	public ErrnoException(String msg, int errno) {
		super(msg + " (errno=" + errno + ")");
		this.errno = errno;
	}

	/**
	 * @return the errno of the failed call
	 */
	public int getErrno() {
		return errno;
	}
}
