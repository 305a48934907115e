package com.ibm.jzos.fields;

/**
 * A field read and written as an int.
 */
public interface IntAccessor extends Field {

	int getInt(byte[] buffer);

	int getInt(byte[] buffer, int bufOffset);

	void putInt(int value, byte[] buffer);

	void putInt(int value, byte[] buffer, int bufOffset);
}
