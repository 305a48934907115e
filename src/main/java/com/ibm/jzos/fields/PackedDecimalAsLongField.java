package com.ibm.jzos.fields;

/**
 * Packed-Decimal support as a long
 */
public class PackedDecimalAsLongField implements LongAccessor {

    private static long[] MAX_VALUES = {0L,9L,999L,99999L,9999999L,999999999L,
                                    99999999999L, 9999999999999L,
                                    999999999999999L, 99999999999999999L,
                                    999999999999999999L};
    private static byte[] PACKED_BYTES = new byte[100];
    static {
        for (int i=0; i<100; ++i) {
            int low = i%10;
            int high = (i/10)%10;
            PACKED_BYTES[i] = (byte)(((high << 4) + low));
        }
    }

    private int offset; // offset into some buffer
    private int length; // packed data area length
    private int precision;
    private boolean signed;

    /**
     * Construct packed decimal field as as long, where
     * the long field must a precision of <= 18
     * @param offset offset into the buffer
     * @param signed if true signed value, false if unsigned
     * @param precision (number of digits in field, which
     *   must be <= 18
     * @throws IllegalArgumentException if precision < 1 or > 18
     */
    public PackedDecimalAsLongField(int offset, int precision, boolean signed) {
        if (precision < 1 || precision > 18)
            throw new IllegalArgumentException("length");
        this.offset = offset;
        this.precision = precision;
        this.length = (precision + 2) / 2;
        this.signed = signed;
    }

    /**
     * Field Length
     * @return field length in bytes
     */
    public int getByteLength() {
        return length;
    }


    /**
     * Field Offset
     * @return offset in bytes
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * Field Offset
     * @param offset in bytes
     */
    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    /**
     * Field Precision
     * @return precision
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * Read packed decimal at specific offset and return long
     * @param buffer byte array source
     * @return long converted value
     * @throws IllegalArgumentException if packed decimal value not properly formatted
     */
    public long getLong(byte[] buffer) throws IllegalArgumentException {
        return getLong(buffer, 0);
    }

    /**
     * Read packed decimal at specific offset and return long
     * @param buffer byte array source
     * @param bufOffset additional buffer offset
     * @return long converted value
     * @throws IllegalArgumentException if packed decimal value not properly formatted
     */
    public long getLong(byte[] buffer, int bufOffset) {
        long value = 0L;
        int i = this.offset + bufOffset;
        int ilast = i+length-1;
        for ( ; i < ilast; ++i) {
            int b = buffer[i] & 0xff;
            value = (value * 10L) + (b >>> 4);
            value = (value * 10L) + (b & 0x0f);
        }
        int b = buffer[ilast] & 0xff;
        value = (value * 10L) + (b >>> 4);
        if (signed) {
            int sn = b & 0x0f;
            if (sn < 10) {
                throw new IllegalArgumentException("packed field contains invalid sign");
            }
            if (sn == 0xb || sn == 0xd)
                value = 0L - value;
        }
        return value;
    }

    /**
     * Write a long as a packed decimal.
     * <p>
     * The value must be within the packed
     * decimal specified precision.
     * @param value to be converted to packed decimal
     * @param buffer where packed decimal is written
     * @throws IllegalArgumentException if value
     *    is out of range or precision of specified long
     *    doesn't fit into this precision
     */
    public void putLong(long value, byte[] buffer) throws IllegalArgumentException {
        putLong(value, buffer, 0);
    }

    /**
     * Write a long as a packed decimal at additional buffer offset.
     * The value must be within the packed
     * decimal specified precision.
     * @param value to be converted to packed decimal
     * @param buffer where packed decimal is written
     * @param bufOffset additional buffer offset
     * @throws IllegalArgumentException if value
     *    is out of range or precision of specified long
     *    doesn't fit into this precision
     */
    public void putLong(long value, byte[] buffer, int bufOffset) throws IllegalArgumentException {
        if (value > MAX_VALUES[length])
            throw new IllegalArgumentException("value out of range");
        int signNibble;
        if (signed) {
            if (value < 0) {
                if (value < -MAX_VALUES[length])
                    throw new IllegalArgumentException("value out of range");
                signNibble = 13;
                value = -value;
            } else {
                signNibble = 12;
            }
        } else {
            if (value < 0)
                throw new IllegalArgumentException("value out of range");
            signNibble = 15;
        }

        final int ifirst = this.offset + bufOffset;
        final int ilast = ifirst + length - 1;
        buffer[ilast] = (byte)((value % 10) << 4  |  signNibble);
        value = value / 10;
        for (int i = ilast-1; i >= ifirst; --i) {
            buffer[i] = PACKED_BYTES[(int)(value % 100L)];
            value = value / 100L;
        }
    }

    /**
     * Does this packed field represent a signed number
     * @return true if signed, false if not-signed
     */
    public boolean isSigned() {
        return signed;
    }

    /**
     * Compare two Fields as Longs
     * @param aLong to compare to long
     * @param along to compare to Long
     * @return true if they are equal
     */
    public boolean equals(Long aLong, long along) {
        if (aLong == null)
            return false;
        return aLong.longValue() == along;
    }

}
