package com.ibm.jzos.fields;

/**
 * A field read and written as a double.
 */
public interface DoubleAccessor extends Field {

	double getDouble(byte[] buffer);

	double getDouble(byte[] buffer, int bufOffset);

	void putDouble(double value, byte[] buffer);

	void putDouble(double value, byte[] buffer, int bufOffset);
}
