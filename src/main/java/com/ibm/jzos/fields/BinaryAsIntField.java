package com.ibm.jzos.fields;

/**
 * A big-endian binary field of 1 to 4 bytes, signed or unsigned, read and written as an int.
 */
public class BinaryAsIntField implements IntAccessor {

	private int offset;
	private int length;
	private boolean signed;

	public BinaryAsIntField(int offset, int length, boolean signed) {
		if (length < 1 || length > 4)
			throw new IllegalArgumentException("length");
		this.offset = offset;
		this.length = length;
		this.signed = signed;
	}

	public int getByteLength() {
		return length;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getInt(byte[] buffer) {
		return getInt(buffer, 0);
	}

	public int getInt(byte[] buffer, int bufOffset) {
		int start = offset + bufOffset;
		// the first byte brings the sign when signed
		int value = signed ? buffer[start] : buffer[start] & 0xFF;
		for (int i = start + 1; i < start + length; i++) {
			value = (value << 8) | (buffer[i] & 0xFF);
		}
		return value;
	}

	public void putInt(int value, byte[] buffer) {
		putInt(value, buffer, 0);
	}

	public void putInt(int value, byte[] buffer, int bufOffset) {
		int start = offset + bufOffset;
		for (int i = start + length - 1; i >= start; i--) {
			buffer[i] = (byte) value;
			value >>= 8;
		}
	}
}
