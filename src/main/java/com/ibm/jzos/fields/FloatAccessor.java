package com.ibm.jzos.fields;

/**
 * A field read and written as a float.
 */
public interface FloatAccessor extends Field {

	float getFloat(byte[] buffer);

	float getFloat(byte[] buffer, int bufOffset);

	void putFloat(float value, byte[] buffer);

	void putFloat(float value, byte[] buffer, int bufOffset);
}
