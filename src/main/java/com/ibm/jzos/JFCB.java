package com.ibm.jzos;

import com.ibm.jzos.fields.AssemblerDatatypeFactory;
import com.ibm.jzos.fields.StringField;

/**
 * The Job File Control Block of a DD: the data set name and member allocated to it.
 */
public class JFCB {

	public final static int BUF_LEN = 176;

	protected byte[] bytes;

	protected static AssemblerDatatypeFactory factory = new AssemblerDatatypeFactory();
	protected static StringField _JFCBDSNM = factory.getStringField(44, true);
	protected static StringField _JFCBELNM = factory.getStringField(8, true);

	public JFCB(byte[] buffer) {
		if (buffer.length < BUF_LEN)
			throw new IllegalArgumentException("buffer length");
		bytes = buffer;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * @return the data set name
	 */
	public String getJFCBDSNM() {
		return _JFCBDSNM.getString(bytes);
	}

	/**
	 * @return the member name (or relative generation), or the empty string
	 */
	public String getJFCBELNM() {
		return _JFCBELNM.getString(bytes);
	}
}
