/*
 * Carries the return and reason codes of a failed system logger request, with one predicate for
 * each listed reason code except none for the constants alone; the message shows the reason in
 * hex, so reason 0x0807 appears as "reason=0x807".
 */
package com.ibm.jzos;

import java.io.IOException;

/**
 * Thrown when a system logger request fails, with its return and reason codes.
 */
public class ZLogstreamException extends IOException {

	private static final long serialVersionUID = 1L;

	/* System logger reason codes */
	public static final int IXGRSNCODEENDREACHED = 0x0807;
	public static final int IXGRSNCODEEXPIREDSTRTOKEN = 0x082D;
	public static final int IXGRSNCODEEMPTYSTREAM = 0x0846;
	public static final int IXGRSNCODESTAGINGDSFULL = 0x0865;
	public static final int IXGRSNCODESTAGINGDSFORMAT = 0x0868;

	private final int rc;
	private final int reason;

	public ZLogstreamException(String msg, int rc, int reason) {
		super(msg + " (rc=" + rc + ", reason=0x" + Integer.toHexString(reason) + ")");
		this.rc = rc;
		this.reason = reason;
	}

	public int getRc() {
		return rc;
	}

	public int getReason() {
		return reason;
	}

	/**
	 * Each predicate compares the reason code alone, so the same reason with any return code gives
	 * the same answer.
	 */
	public boolean isTokenInvalidError() {
		return reason == IXGRSNCODEEXPIREDSTRTOKEN;
	}

	public boolean isStagingFormattingNotFinished() {
		return reason == IXGRSNCODESTAGINGDSFORMAT;
	}

	public boolean isStagingDatasetFull() {
		return reason == IXGRSNCODESTAGINGDSFULL;
	}

	public boolean isStreamEmpty() {
		return reason == IXGRSNCODEEMPTYSTREAM;
	}

	public boolean isEndReached() {
		return reason == IXGRSNCODEENDREACHED;
	}
}
