package com.ibm.jzos.fields;

import java.math.BigInteger;

/**
 * A field read and written as a BigInteger.
 */
public interface BigIntegerAccessor extends Field {

	BigInteger getBigInteger(byte[] buffer);

	BigInteger getBigInteger(byte[] buffer, int bufOffset);

	void putBigInteger(BigInteger value, byte[] buffer);

	void putBigInteger(BigInteger value, byte[] buffer, int bufOffset);
}
