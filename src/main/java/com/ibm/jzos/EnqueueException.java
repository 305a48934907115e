package com.ibm.jzos;

/**
 * Thrown when an ENQ (ISGENQ) request fails; the rc holds its reason code.
 */
public class EnqueueException extends RcException {

	private static final long serialVersionUID = 1L;

	public EnqueueException(String msg, int rc) {
		super(msg, rc);
	}
}
