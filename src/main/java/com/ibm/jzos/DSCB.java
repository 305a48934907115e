package com.ibm.jzos;

/**
 * A Data Set Control Block read from a volume's VTOC.
 */
public interface DSCB {

	/**
	 * @return the bytes of the DSCB
	 */
	byte[] getBytes();
}
