package com.ibm.jzos;

/**
 * Services on DDs that go through BSAM control blocks.
 */
public class Bsam {

	static {
		ZUtil.touch();
	}

	private Bsam() {
	}

	/**
	 * Reads the JFCB of a DD (RDJFCB)
	 * @param ddname the DD name
	 * @return the JFCB of the DD
	 * @throws ZFileException if the DD is not allocated
	 */
	public static JFCB readJFCB(String ddname) throws ZFileException {
		return new JFCB(basicReadJFCB(ddname.toUpperCase().trim()));
	}

	private static native byte[] basicReadJFCB(String ddname) throws ZFileException;
}
