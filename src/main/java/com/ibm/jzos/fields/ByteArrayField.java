package com.ibm.jzos.fields;

/**
 * A field of raw bytes.
 */
public class ByteArrayField implements Field {

	private int offset;
	private int length;

	public ByteArrayField(int offset, int length) {
		this.offset = offset;
		this.length = length;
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

	/**
	 * @return a copy of the field's bytes
	 */
	public byte[] getByteArray(byte[] buffer) {
		byte[] value = new byte[length];
		System.arraycopy(buffer, offset, value, 0, length);
		return value;
	}

	/**
	 * Copies value into the field; a shorter value leaves the rest of the field as it was
	 */
	public void putByteArray(byte[] value, byte[] buffer) {
		System.arraycopy(value, 0, buffer, offset, Math.min(length, value.length));
	}
}
