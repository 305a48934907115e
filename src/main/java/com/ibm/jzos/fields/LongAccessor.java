package com.ibm.jzos.fields;

/**
 * A field read and written as a long.
 */
public interface LongAccessor extends Field {

	long getLong(byte[] buffer);

	long getLong(byte[] buffer, int bufOffset);

	void putLong(long value, byte[] buffer);

	void putLong(long value, byte[] buffer, int bufOffset);
}
