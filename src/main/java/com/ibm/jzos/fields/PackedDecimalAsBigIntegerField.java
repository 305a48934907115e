package com.ibm.jzos.fields;

import java.math.BigInteger;

/**
 * Packed-Decimal support with BigIntegers
 * <p>
 * This version of packed-decimal supports values up to
 * 31 digits, but probably isn't going to be fast for
 * larger values.
 */
public class PackedDecimalAsBigIntegerField implements BigIntegerAccessor {

    private int offset;
    private int length;
    private int precision;
    private boolean signed;
    private int scale;
    private BigInteger scaleFactor;

    private PackedDecimalAsLongField longConverter;
    private long longScaleFactor = 1L;

    /**
     * Construct BigInteger with specified precision,
     * scale, and signed semantics.
     * @param offset offset into buffer
     * @param precision packed decimal precision
     *  (total number of digits)
     * @param scale of packed decimal (<= 0)
     * @param signed true if number should be treated
     *  as signed value
     */
    public PackedDecimalAsBigIntegerField(int offset, int precision, int scale, boolean signed) {
        if (precision < 1 || precision > 31)
            throw new IllegalArgumentException("precision");

        this.offset = offset;
        this.precision = precision;
        this.length = (precision + 2) / 2;
        this.signed = signed;

        this.scale = scale;
        if (scale > 0)
            throw new IllegalArgumentException("scale must be <= 0");
        if (scale < 0)
            scaleFactor = BigInteger.valueOf(10).pow(-scale);

        if ((precision - scale) <= 18) {
            longConverter = new PackedDecimalAsLongField(offset, precision, signed);
            for (int i=scale; i < 0; ++i)
                longScaleFactor *= 10;
        }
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
     * @return offset in buffer
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * Field Offset
     * @param offset in buffer
     */
    public void setOffset(int offset)
    {
        this.offset = offset;
        // keep the long fast path at the same position
        if (longConverter != null)
            longConverter.setOffset(offset);
    }

    /**
     * Field Precision
     * @return precision
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * Read packed decimal at specific offset and return BigInteger
     * @param buffer byte array source
     * @return BigInteger converted value
     * @throws IllegalArgumentException if packed decimal value not properly formatted
     */
    public BigInteger getBigInteger(byte[] buffer) throws IllegalArgumentException {
        return getBigInteger(buffer, 0);
    }

    /**
     * Read packed decimal at specific offset and return unscaled BigInteger
     * @param buffer byte array source
     * @param bufOffset additional buffer offset
     * @return BigInteger converted value
     * @throws IllegalArgumentException if packed decimal value not properly formatted
     */
    public BigInteger getBigInteger(byte[] buffer, int bufOffset) throws IllegalArgumentException {
        if (longConverter != null) {
            long unscaledLong = longConverter.getLong(buffer, bufOffset);
            return BigInteger.valueOf(unscaledLong * longScaleFactor);
        }
        int first = this.offset + bufOffset;
        final int last = first+length-1;
        StringBuffer sb = new StringBuffer();
        if (signed) {
            int sn = buffer[last] & 0x0f;
            if (sn < 0xa) {
                throw new IllegalArgumentException("packed field contains invalid sign");
            }
            if (sn == 0xd || sn == 0xb) {
                sb.append("-"); // only a negative sign
            }
        }
        for (int i=first; i < last; ++i) {
            sb.append((char)('0' + (((buffer[i]) >>> 4) & 0x0f)));
            sb.append((char)('0' + (((buffer[i]) & 0x0f))));
        }
        sb.append((char)('0' + (((buffer[last]) >>> 4) & 0x0f)));
        for (int i=scale; i < 0; ++i) {
            sb.append('0');
        }
        return new BigInteger(sb.toString());
    }

    /**
     * Write a BigInteger as a packed decimal to the specified
     * byte array position.
     * <p>
     * The specified BigInteger will be scaled to the packed decimal's
     * implied scale.  The value must also be within the packed
     * decimal specified precision.
     * @param value to be converted to packed decimal
     * @param buffer where packed decimal is written
     * @throws IllegalArgumentException if value
     *    is out of range or precision of specified BigInteger
     *    doesn't fit into this precision (after scaling)
     */
    public void putBigInteger(BigInteger value, byte[] buffer) throws IllegalArgumentException {
        putBigInteger(value, buffer, 0);
    }

    /**
     * Write a BigInteger as a packed decimal to the specified byte array
     * position in the buffer + additional offset.
     * <p>
     * The specified BigInteger will be scaled to the packed decimal's
     * implied scale.  The value must also be within the packed
     * decimal specified precision.
     * @param value to be converted to packed decimal
     * @param buffer where packed decimal is written
     * @param bufOffset additional buffer offset
     * @throws IllegalArgumentException if value
     *    is out of range or precision of specified BigInteger
     *    doesn't fit into this precision
    */
    public void putBigInteger(BigInteger value, byte[] buffer, int bufOffset) throws IllegalArgumentException {
        if (longConverter != null) {
            long unscaledLong = value.longValue() / longScaleFactor;
            // TODO: we should detect loss-of-precision here
            longConverter.putLong(unscaledLong, buffer, bufOffset);
            return;
        }
        // Do scaling first in the BigInteger case
        if (scale < 0) {
            value = value.divide(scaleFactor);
        }
        char[] ca = value.toString().toCharArray();
        int cafirst=0,calast=ca.length-1;

        int first = this.offset + bufOffset;
        int last = first + length - 1;
        byte b = (byte)(ca[calast--] - '0');
        if (signed) {
            if (ca[cafirst] == '-') {
                b = (byte)((b << 4) | 0x0d);
                ++cafirst;
            } else {
                b = (byte)((b << 4) | 0x0c);
            }
        } else {
            // unsigned
            if (ca[cafirst] == '-')
                throw new IllegalArgumentException("unsigned value may not be < 0");
            b = (byte)((b << 4) | 0x0f);
        }
        buffer[last] = b;
        for (int i=last-1; i >= first; --i) {
            if (calast >= cafirst) {
                int lsn = ca[calast--]-'0';
                int msn = 0;
                if (calast >= cafirst)
                    msn = ca[calast--]-'0';
                buffer[i] = (byte)(msn << 4 | lsn);
            } else {
                buffer[i] = (byte)0;
            }
        }
        if (calast >= cafirst) {
            // if calast >= cafirst, there is still more
            // in the ca to represent, so the BigInteger
            // overflowed the precision
            throw new IllegalArgumentException(""+value);
        }
    }

    /**
     * Compare two BigInteger values, handling null values
     * @param a comparable BigInteger
     * @param b comparable BigInteger
     * @return true if the value is equal
     */
    public boolean equals(BigInteger a, BigInteger b) {
        if (a == b)
            return true;
        if (a == null)
            return false;
        return a.equals(b);
    }

    /**
     * Scale for BigInteger/BigDecimal formats
     * @return scale
     */
    public int getScale() {
        return scale;
    }

    /**
     * Does this packed field represent a signed number
     * @return true if signed, false if not-signed
     */
    public boolean isSigned() {
        return signed;
    }

}
