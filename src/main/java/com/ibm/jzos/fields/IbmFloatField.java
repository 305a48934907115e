package com.ibm.jzos.fields;

import com.ibm.jzos.ByteUtil;

/**
 * IBM floating point field.  Within some context (offset)
 * supports access to a (z/OS) IBM floating point field using
 * IBM2IEEE/IEEE2IBM conversions.
 * <p>
 * Note: Java primitive float types are IEEE single precision
 * floating point values.
 */
public class IbmFloatField implements FloatAccessor {

    /** 32bit IBM floating point field */
    public static final int BYTE_LENGTH = 32/8;

    private static final int SIGN_BIT               = 0x80000000;
    private static final int ALL_NON_SIGN_BITS      = 0x7FFFFFFF;

    private static final int HFP_FRACTION_MASK      = 0x00FFFFFF;
    private static final int BFP_FRACTION_MASK      = 0x007FFFFF;
    private static final int BFP_FRACTION_IMPLIED_HOB = 0x00800000;
    private static final int HFP_FRACTION_HON       = 0x00F00000;

    private static final int HFP_EXP_MASK           = 0x7F000000;
    private static final int BFP_EXP_MASK           = 0x7F800000;

    private static final int HFP_FRACTION_LENGTH    = 24;
    private static final int BFP_FRACTION_LENGTH    = 23;

    private static final int BFP_BIAS               = 127;
    private static final int BFP_INF_EXP            = 255;


    private int offset; // offset into some buffer

    /**
     * Construct IBM floating point field
     * @param offset offset to field
     */
    public IbmFloatField(int offset) {
        this.offset = offset;
    }

    /**
     * Field Length
     * @return field length in bytes
     */
    public int getByteLength() {
        return BYTE_LENGTH;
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
     * Convert IBM floating point field from the specified buffer
     * at this field offset.
     * @param buffer
     * @return converted value
     */
    public float getFloat(byte[] buffer) {
        return getFloat(buffer, 0);
    }

    /**
     * Convert IBM floating point field from the specified buffer
     * at this field offset + bufOffset
     * @param buffer
     * @param bufOffset
     * @return converted value
     */
    public float getFloat(byte[] buffer, int bufOffset) {
        int hfpBits = ByteUtil.bytesAsInt(buffer, offset+bufOffset, BYTE_LENGTH);
        int bfpBits = hfp2bfp(hfpBits);
        return Float.intBitsToFloat(bfpBits);
    }

    /**
     * Put float as IBM floating point at specified buffer
     * at this field offset
     * @param value convert to float
     * @param buffer byte array target
     */
    public void putFloat(float value, byte[] buffer) {
        putFloat(value, buffer, 0);
    }

    /**
     * Put float as IBM floating point at specified buffer
     * at this field offset + bufOffset
     * @param value convert to float
     * @param buffer byte array target
     * @param bufOffset addition offset into buffer
     */
    public void putFloat(float value, byte[] buffer, int bufOffset) {
        int bfpBits = Float.floatToIntBits(value);
        int hfpBits = bfp2hfp(bfpBits);
        ByteUtil.putInt(hfpBits,buffer,offset+bufOffset);
    }

    private int bfp2hfp(final int input) {
        final int sign = input & SIGN_BIT;
        if ((input & ALL_NON_SIGN_BITS) == 0)
            return sign;
        int fraction = (input & BFP_FRACTION_MASK);
        int bfpExp = (input & BFP_EXP_MASK) >> BFP_FRACTION_LENGTH;

        if (bfpExp == BFP_INF_EXP) {
            // NaN or Infinity
            return sign | HFP_EXP_MASK | HFP_FRACTION_MASK;
        }

        // add in implied bit
        if (bfpExp > 0)
            fraction |= BFP_FRACTION_IMPLIED_HOB;

        // normalize a denormalized input
        if (bfpExp == 0 && (fraction & HFP_FRACTION_HON) == 0)
        {
            fraction <<= 4;
            bfpExp -= (4 - 1);
        }
        else if (bfpExp == 0)
            bfpExp = 1;  // a subnormal has the exponent of the smallest normal

        bfpExp = bfpExp + 1 + 129;
        // align fraction to a hex digit boundary
        fraction >>= -bfpExp & 3;
        bfpExp += 3;
        bfpExp /= 4;
        while ((fraction & HFP_FRACTION_HON) == 0)
        {
            --bfpExp;
            fraction <<= 4;
        }
        return sign | (bfpExp << HFP_FRACTION_LENGTH) | fraction;
    }

    private int hfp2bfp(final int input)
    {
        final int sign = input & SIGN_BIT;
        // all bits except the sign are zero => signed zero
        if ((input & ALL_NON_SIGN_BITS) == 0)
        {
            return sign;
        }
        int fraction = (input & HFP_FRACTION_MASK);
        int hfpExp = (input & HFP_EXP_MASK) >> HFP_FRACTION_LENGTH;
        int bfpExp = (hfpExp - 64) * 4;
        bfpExp = bfpExp + BFP_BIAS - 1;  // -1 because we have fraction w/ implied bit
        if (fraction == 0)
            return sign;
        // we have a non-zero fraction - fix up exponent by scanning for
        // msb 1 bit
        while ((fraction & BFP_FRACTION_IMPLIED_HOB) == 0) // check for msb 1's bit
        {
            fraction <<= 1;
            bfpExp -= 1;
        }
        if (bfpExp <= 0)
        {
            // underflow
            // we return a denormalized with trunc (annoying)
            if (bfpExp < -BFP_FRACTION_LENGTH-1) {
                // we have an abritrarily large negative exp - the smallest
                // represented float is -FRACTION_LENGTH normalized
                // (1 for implied HOB), plus 1 for just the exponent
                // if we were smaller than FRACTION_LENTH+1, we'd have
                // at least one denormalized bit, so if bigger than FRACTION_LENGTH+1
                // its zero
                fraction = 0;
            } else {
                // we can include denormalized bits
                fraction >>= -bfpExp + 1;
            }
            bfpExp = 0;
        }
        else if (bfpExp >= BFP_INF_EXP)
        {
            // overflow => return Infinity
            fraction = 0;
            bfpExp = BFP_INF_EXP;
        } else {
            fraction = (fraction & BFP_FRACTION_MASK);
        }

        return sign | (bfpExp << BFP_FRACTION_LENGTH) | (fraction);
    }

    /**
     * Compare two Fields as Floats
     * @param aFloat Float to compare to float
     * @param afloat  float to compare to Float
     * @return true if they are equal
     */
    public boolean equals(Float aFloat, float afloat) {
        if (aFloat == null)
            return false;
        return aFloat.floatValue() == afloat;
    }

}
