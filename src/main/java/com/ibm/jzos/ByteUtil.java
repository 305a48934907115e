package com.ibm.jzos;

/**
 * Conversions between big-endian byte arrays and numbers, as z/OS lays them out.
 */
public class ByteUtil {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private ByteUtil() {
	}

	/**
	 * @return the len (at most 4) bytes at offset as an unsigned big-endian int
	 */
	public static int bytesAsInt(byte[] bytes, int offset, int len) {
		return (int) bytesAsLong(bytes, offset, len);
	}

	/**
	 * @return all the bytes (at most 8) as an unsigned big-endian long
	 */
	public static long bytesAsLong(byte[] bytes) {
		return bytesAsLong(bytes, 0, bytes.length);
	}

	private static long bytesAsLong(byte[] bytes, int offset, int len) {
		long value = 0;
		for (int i = offset; i < offset + len; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * @return the long as 8 big-endian bytes
	 */
	public static byte[] longAsBytes(long value) {
		byte[] bytes = new byte[8];
		putLong(value, bytes, 0, 8);
		return bytes;
	}

	/**
	 * Puts the int as 4 big-endian bytes at offset
	 */
	public static void putInt(int value, byte[] bytes, int offset) {
		putLong(value, bytes, offset, 4);
	}

	/**
	 * Puts the low len bytes of the long, big-endian, at offset
	 */
	public static void putLong(long value, byte[] bytes, int offset, int len) {
		for (int i = offset + len - 1; i >= offset; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
	}

	/**
	 * @return the bytes as upper case hex digits, two a byte
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0xF]).append(HEX_DIGITS[bytes[i] & 0xF]);
		}
		return sb.toString();
	}
}
