package com.ibm.jzos;

/**
 * A z/OS ENQ (ISGENQ) on a resource named by a QNAME and an RNAME.
 */
public class Enqueue {

	static {
		ZUtil.touch();
	}

	/* Scopes */
	public static final int ISGENQ_SCOPE_STEP = 1;
	public static final int ISGENQ_SCOPE_SYSTEM = 2;
	public static final int ISGENQ_SCOPE_SYSTEMS = 3;

	/* Controls */
	public static final int ISGENQ_CONTROL_SHARED = 1;
	public static final int ISGENQ_CONTROL_EXCLUSIVE = 2;

	/* Reason codes */
	public static final int ISGENQ_RSN_QNAMEINUSE = 0x40404;
	public static final int ISGENQ_RSN_UNPROTECTEDQNAME = 0x4040D;

	private final String qname;
	private final String rname;
	private int scope = ISGENQ_SCOPE_STEP;
	private int control = ISGENQ_CONTROL_EXCLUSIVE;
	private boolean contentionFail;
	private long hEnq;

	public Enqueue(String qname, String rname) {
		this.qname = qname;
		this.rname = rname;
	}

	public String getRName() {
		return rname;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public void setControl(int control) {
		this.control = control;
	}

	/**
	 * When the resource is held elsewhere, obtain() fails at once
	 */
	public void setContentionActFail() {
		contentionFail = true;
	}

	/**
	 * When the resource is held elsewhere, obtain() waits for it
	 */
	public void setContentionActWait() {
		contentionFail = false;
	}

	/**
	 * Obtains the ENQ.
	 * @throws EnqueueException with the ISGENQ reason code if it is not obtained
	 */
	public synchronized void obtain() throws EnqueueException {
		if (hEnq != 0) {
			throw new IllegalStateException("ENQ already obtained");
		}
		hEnq = basicObtain(qname, rname, scope, control, contentionFail);
	}

	/**
	 * Releases the ENQ, if it is held.
	 */
	public synchronized void release() throws EnqueueException {
		if (hEnq != 0) {
			try {
				basicRelease(hEnq);
			} finally {
				hEnq = 0;
			}
		}
	}

	private static native long basicObtain(String qname, String rname, int scope, int control,
			boolean contentionFail) throws EnqueueException;

	private static native void basicRelease(long hEnq) throws EnqueueException;
}
