package com.ibm.jzos.fields;

/**
 * Packed-Decimal support as an int
 */
public class PackedDecimalAsIntField implements IntAccessor {

    private static int[] MAX_VALUES = {0,9,999,99999,9999999,999999999};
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
     * Construct packed decimal field as an integer, where
     * the integer field must a precision of <= 9
     * @param offset offset into the buffer
     * @param signed if true signed value, false if unsigned
     * @param precision (number of digits in field, which
     *   must be <= 9
     * @throws IllegalArgumentException if precision < 1 or > 9
     */
    public PackedDecimalAsIntField(int offset, int precision, boolean signed) {
        if (precision < 1 || precision > 9)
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
     * Read packed decimal at specific offset and return int
     * @param buffer byte array source
     * @return int converted value
     * @throws IllegalArgumentException if packed decimal value not properly formatted
     */
    public int getInt(byte[] buffer) throws IllegalArgumentException {
        return getInt(buffer, 0);
    }

    /**
     * Read packed decimal at specific offset and return int
     * @param buffer byte array source
     * @param bufOffset additional buffer offset
     * @return int converted value
     * @throws IllegalArgumentException if packed decimal value not properly formatted
     */
    public int getInt(byte[] buffer, int bufOffset) throws IllegalArgumentException {
        int value = 0;
        int i = this.offset + bufOffset;
        int ilast = i+length-1;
        for ( ; i < ilast; ++i) {
            int b = buffer[i] & 0xff;
            value = (value * 10) + (b >>> 4);
            value = (value * 10) + (b & 0x0f);
        }
        int b = buffer[ilast] & 0xff;
        value = (value * 10) + (b >>> 4);
        if (signed) {
            int sn = b & 0x0f;
            if (sn < 10) {
                throw new IllegalArgumentException("packed field contains invalid sign");
            }
            if (sn == 0xb || sn == 0xd)
                value = 0 - value;
        }
        return value;
    }

    /**
     * Write an int as a packed decimal.
     * <p>
     * The value must be within the packed
     * decimal specified precision.
     * @param value to be converted to packed decimal
     * @param buffer where packed decimal is written
     * @throws IllegalArgumentException if value
     *    is out of range or precision of specified int
     *    doesn't fit into this precision
     */
    public void putInt(int value, byte[] buffer) throws IllegalArgumentException {
        putInt(value, buffer, 0);
    }

    /**
     * Write an int as a packed decimal at additional buffer offset.
     * The value must be within the packed
     * decimal specified precision.
     * @param value to be converted to packed decimal
     * @param buffer where packed decimal is written
     * @param bufOffset additional buffer offset
     * @throws IllegalArgumentException if value
     *    is out of range or precision of specified int
     *    doesn't fit into this precision
     */
    public void putInt(int value, byte[] buffer, int bufOffset) throws IllegalArgumentException {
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
            buffer[i] = PACKED_BYTES[(value % 100)];
            value = value / 100;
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
     * Compare two Fields as Integers
     * @param anInteger to compare to int
     * @param anInt to compare to Integer
     * @return true if they are equal
     */
    public boolean equals(Integer anInteger, int anInt) {
        if (anInteger == null)
            return false;
        return anInteger.intValue() == anInt;
    }

}
