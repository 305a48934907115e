package com.ibm.jzos;

import java.io.IOException;

/**
 * Thrown when an operation on a ZFile fails; holds the file name and the errno.
 */
public class ZFileException extends IOException {

	private static final long serialVersionUID = 1L;

	private final String fileName;
	private final int errno;

	public ZFileException(String fileName, String msg, int errno) {
		super(fileName + ": " + msg + " (errno=" + errno + ")");
		this.fileName = fileName;
		this.errno = errno;
	}

	public String getFileName() {
		return fileName;
	}

	public int getErrno() {
		return errno;
	}
}
