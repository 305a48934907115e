package com.ibm.jzos.fields;

/**
 * A field at a fixed offset of a record held in a byte array.
 */
public interface Field {

	/**
	 * @return field length in bytes
	 */
	int getByteLength();

	/**
	 * @return offset of the field in its record
	 */
	int getOffset();

	/**
	 * @param offset new offset of the field in its record
	 */
	void setOffset(int offset);
}
