package com.ibm.jzos;

import java.io.IOException;

/**
 * Thrown when a JesVsam request fails: the function that failed, its return code and reason code.
 */
public class JesVsamException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int function;
	private final int returnCode;
	private final int reasonCode;

	public JesVsamException(int function, int returnCode, int reasonCode, String msg) {
		super(msg + " (function=" + function + ", rc=" + returnCode + ", reason=" + reasonCode + ")");
		this.function = function;
		this.returnCode = returnCode;
		this.reasonCode = reasonCode;
	}

	public int getFunction() {
		return function;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
