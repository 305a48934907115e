package com.ibm.jzos.fields;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Makes the fields of an assembler DSECT in declaration order, each at the offset where the one
 * before it ended. pushOffset and popOffset let a field overlay the fields declared after it.
 */
public class AssemblerDatatypeFactory {

	private int offset;
	private final Deque<Integer> offsetStack = new ArrayDeque<Integer>();

	/**
	 * @return the offset that the next field will take
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Saves the current offset
	 */
	public void pushOffset() {
		offsetStack.push(offset);
	}

	/**
	 * Goes back to the offset last saved by pushOffset
	 */
	public void popOffset() {
		offset = offsetStack.pop();
	}

	/**
	 * A character field (DS CLn), in EBCDIC
	 * @param length length in bytes
	 * @param trim whether trailing blanks are trimmed on input
	 */
	public StringField getStringField(int length, boolean trim) {
		StringField field = new StringField(offset, length, trim);
		offset += length;
		return field;
	}

	/**
	 * A binary field (DS AL1..AL4, H, F)
	 * @param length length in bytes, 1 to 4
	 * @param signed whether the value is signed
	 */
	public BinaryAsIntField getBinaryAsIntField(int length, boolean signed) {
		BinaryAsIntField field = new BinaryAsIntField(offset, length, signed);
		offset += length;
		return field;
	}

	/**
	 * A field of raw bytes (DS XLn)
	 * @param length length in bytes
	 */
	public ByteArrayField getByteArrayField(int length) {
		ByteArrayField field = new ByteArrayField(offset, length);
		offset += length;
		return field;
	}
}
