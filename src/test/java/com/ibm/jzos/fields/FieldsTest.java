/*
 * Round-trips numbers and strings through the field classes over a 16-byte buffer and checks the
 * exact EBCDIC, packed or hexadecimal-float bytes they produce. Each test writes with put,
 * compares a hex or Cp1047 dump of the leading bytes, then reads back with get; separate tests
 * check which values and encodings are refused. The buffer is an instance field, so each test
 * starts from zeros, but within a test every write leaves the bytes past its own field as earlier
 * writes left them.
 */
package com.ibm.jzos.fields;

import static org.junit.Assert.*;

import com.ibm.jzos.ByteUtil;
import java.math.BigInteger;
import org.junit.Test;

public class FieldsTest {

    /**
     * Only the bytes a field wrote are dumped, since the rest keep older values.
     */
    private final byte[] buf = new byte[16];

    private String hex(int len) {
        return ByteUtil.toHexString(java.util.Arrays.copyOf(buf, len));
    }

    private String ebcdic(int len) throws Exception {
        return new String(buf, 0, len, "Cp1047");
    }

    @Test
    public void zonedDecimal() {
        // With a trailing sign held in the last digit's zone, -123 becomes F1 F2 D3, where the D
        // zone marks minus.
        ExternalDecimalAsIntField trail = new ExternalDecimalAsIntField(0, 3, true, true, false, false);
        trail.putInt(-123, buf);
        assertEquals("F1F2D3", hex(3));
        assertEquals(-123, trail.getInt(buf));
        buf[2] = (byte) 0xB3;  // the other minus zone
        assertEquals(-123, trail.getInt(buf));
        // With a leading sign, the plus zone C goes on the first digit: 45 is padded to 045 and
        // written C0 F4 F5.
        ExternalDecimalAsIntField lead = new ExternalDecimalAsIntField(0, 3, true, false, false, false);
        lead.putInt(45, buf);
        assertEquals("C0F4F5", hex(3));
        assertEquals(45, lead.getInt(buf));
        // A separate trailing sign takes a fourth byte: -7 becomes F0 F0 F7 and then EBCDIC '-'
        // (60).
        ExternalDecimalAsIntField trailSep = new ExternalDecimalAsIntField(0, 3, true, true, true, false);
        trailSep.putInt(-7, buf);
        assertEquals("F0F0F760", hex(4));
        assertEquals(-7, trailSep.getInt(buf));
        // A separate leading sign comes first as '+' (4E), so twelve digits fill bytes 1 to 12.
        ExternalDecimalAsLongField leadSep = new ExternalDecimalAsLongField(0, 12, true, false, true, false);
        leadSep.putLong(123456789012L, buf);
        assertEquals("4EF1F2F3F4F5F6F7F8F9F0F1F2", hex(13));
        assertEquals(123456789012L, leadSep.getLong(buf));
        ExternalDecimalAsLongField madeSeparate = new ExternalDecimalAsLongField(0, 3, true, true, false, false);
        madeSeparate.setSignExternal(true);  // the sign moves to a byte of its own
        madeSeparate.putLong(-123, buf);
        assertEquals("F1F2F360", hex(4));
        assertEquals(-123, madeSeparate.getLong(buf));
        // With the last flag set, zero is written as blanks (40) and blanks read back as 0.
        ExternalDecimalAsIntField unsigned = new ExternalDecimalAsIntField(0, 3, false, false, false, true);
        unsigned.putInt(99, buf);
        assertEquals("F0F9F9", hex(3));
        assertEquals(99, unsigned.getInt(buf));
        unsigned.putInt(0, buf);
        assertEquals("404040", hex(3));
        assertEquals(0, unsigned.getInt(buf));
    }

    @Test
    public void zonedDecimalRefusesOutOfRange() {
        ExternalDecimalAsIntField signed = new ExternalDecimalAsIntField(0, 3, true, true, false, false);
        // Three digits hold at most 999 in magnitude; MIN_VALUE, whose negation overflows, must be
        // refused rather than wrap.
        assertThrows(IllegalArgumentException.class, () -> signed.putInt(1000, buf));
        assertThrows(IllegalArgumentException.class, () -> signed.putInt(-1000, buf));
        assertThrows(IllegalArgumentException.class, () -> signed.putInt(Integer.MIN_VALUE, buf));
        assertThrows(IllegalArgumentException.class,
                () -> new ExternalDecimalAsLongField(0, 18, true, true, false, false).putLong(Long.MIN_VALUE, buf));
        ExternalDecimalAsLongField unsigned = new ExternalDecimalAsLongField(0, 18, false, false, false, false);
        // An unsigned field refuses negatives, and 18 digits cannot hold 10^18.
        assertThrows(IllegalArgumentException.class, () -> unsigned.putLong(-1, buf));
        assertThrows(IllegalArgumentException.class, () -> unsigned.putLong(1000000000000000000L, buf));
    }

    @Test
    public void packedDecimal() {
        // From offset 1, five digits and a sign fill three bytes, two digits per byte with the
        // sign in the last nibble: -12345 becomes 12 34 5D, and byte 0 stays 00 from the fresh
        // buffer.
        PackedDecimalAsIntField i = new PackedDecimalAsIntField(1, 5, true);
        i.putInt(-12345, buf);
        assertEquals("0012345D", hex(4));
        assertEquals(-12345, i.getInt(buf));
        // An unsigned value ends in nibble F; eleven digits plus that nibble fill six bytes.
        PackedDecimalAsLongField l = new PackedDecimalAsLongField(0, 11, false);
        l.putLong(12345678901L, buf);
        assertEquals("12345678901F", hex(6));
        assertEquals(12345678901L, l.getLong(buf));
        // 31 digits plus a sign nibble fill exactly 16 bytes, the whole buffer, and -(10^31-1)
        // sets every digit to 9.
        PackedDecimalAsBigIntegerField big = new PackedDecimalAsBigIntegerField(0, 31, 0, true);
        BigInteger max = BigInteger.TEN.pow(31).subtract(BigInteger.ONE);
        big.putBigInteger(max.negate(), buf);
        assertEquals("9999999999999999999999999999999D", hex(16));
        assertEquals(max.negate(), big.getBigInteger(buf));
        BigInteger v = new BigInteger("123456789012345678901234567800");
        // Scale -2 stores the value divided by 100: the 30-digit value ending in 00 keeps 28
        // digits, left-padded with zeros to 31.
        PackedDecimalAsBigIntegerField scaled = new PackedDecimalAsBigIntegerField(0, 31, -2, true);
        scaled.putBigInteger(v, buf);
        assertEquals("0001234567890123456789012345678C", hex(16));
        assertEquals(v, scaled.getBigInteger(buf));
        // Scale -3 drops three zeros, so 12345000 is stored as 12345C and multiplied back on read.
        PackedDecimalAsBigIntegerField small = new PackedDecimalAsBigIntegerField(0, 5, -3, true);
        small.putBigInteger(BigInteger.valueOf(12345000), buf);
        assertEquals("12345C", hex(3));
        assertEquals(BigInteger.valueOf(12345000), small.getBigInteger(buf));
    }

    @Test
    public void packedDecimalRefusesBadSignAndRange() {
        // 12 34 56 ends in nibble 6, which is no sign, so both readers reject it; the all-zero
        // 16-byte field fails the same way with sign nibble 0.
        byte[] badSign = {0x12, 0x34, 0x56};
        assertThrows(IllegalArgumentException.class, () -> new PackedDecimalAsIntField(0, 5, true).getInt(badSign));
        assertThrows(IllegalArgumentException.class, () -> new PackedDecimalAsLongField(0, 5, true).getLong(badSign));
        byte[] badBig = new byte[16];
        assertThrows(IllegalArgumentException.class,
                () -> new PackedDecimalAsBigIntegerField(0, 31, 0, true).getBigInteger(badBig));
        // Five digits cannot hold -100000, nine cannot hold the ten-digit Integer.MIN_VALUE, and
        // an unsigned field refuses -1.
        assertThrows(IllegalArgumentException.class, () -> new PackedDecimalAsIntField(0, 5, true).putInt(-100000, buf));
        assertThrows(IllegalArgumentException.class, () -> new PackedDecimalAsIntField(0, 9, true).putInt(Integer.MIN_VALUE, buf));
        assertThrows(IllegalArgumentException.class, () -> new PackedDecimalAsLongField(0, 18, true).putLong(Long.MIN_VALUE, buf));
        assertThrows(IllegalArgumentException.class, () -> new PackedDecimalAsIntField(0, 5, false).putInt(-1, buf));
        assertThrows(IllegalArgumentException.class, () -> new PackedDecimalAsLongField(0, 5, true).putLong(100000, buf));
        assertThrows(IllegalArgumentException.class,
                () -> new PackedDecimalAsBigIntegerField(0, 31, 0, true).putBigInteger(BigInteger.TEN.pow(31), buf));
        assertThrows(IllegalArgumentException.class,
                () -> new PackedDecimalAsBigIntegerField(0, 31, 0, false).putBigInteger(BigInteger.ONE.negate(), buf));
    }

    @Test
    public void externalFloat() throws Exception {
        // Five mantissa digits, three after the point, with '+' shown on both mantissa and
        // exponent: 12.345 becomes +12.345E+00 in EBCDIC.
        ExternalFloatField plus = new ExternalFloatField(0, 5, 3, true, true, false);
        plus.putDouble(12.345, buf);
        assertEquals("+12.345E+00", ebcdic(11));
        assertEquals(12.345, plus.getDouble(buf), 1e-12);
        // No plus signs and an implied point: -0.012345 is written as 12345, read as 12.345 times
        // 10^-3.
        ExternalFloatField implied = new ExternalFloatField(0, 5, 3, false, false, true);
        implied.putDouble(-0.012345, buf);
        assertEquals("-12345E-03", ebcdic(10));
        assertEquals(-0.012345, implied.getDouble(buf), 1e-15);
        implied.putDouble(1.5e20, buf);  // trailing zeros fill the whole mantissa
        // This reads as 15.000 times 10^19, with blanks standing for the plus signs.
        assertEquals(" 15000E 19", ebcdic(10));
        assertEquals(1.5e20, implied.getDouble(buf), 1e6);
        // With all five digits after the point, the point comes first and no integer digit is
        // written.
        ExternalFloatField pointFirst = new ExternalFloatField(0, 5, 5, true, true, false);
        pointFirst.putDouble(0.12345, buf);
        assertEquals("+.12345E+00", ebcdic(11));
        assertEquals(0.12345, pointFirst.getDouble(buf), 1e-15);
        ExternalFloatField twoPlaces = new ExternalFloatField(0, 4, 2, true, true, false);
        twoPlaces.putDouble(10.04, buf);  // digits that fit come back exactly, none lost to binary rounding
        assertEquals("+10.04E+00", ebcdic(10));
        assertEquals(10.04, twoPlaces.getDouble(buf), 0);
        ExternalFloatField nine = new ExternalFloatField(0, 9, 6, false, false, false);
        nine.putDouble(1.0 / 3, buf);  // 16 fractional digits: still written with an exponent
        assertEquals(" 333.333333E-03", ebcdic(15));
        // An implied point with two places writes 4.56 as 456.
        ExternalFloatField impliedTwo = new ExternalFloatField(0, 3, 2, true, true, true);
        impliedTwo.putDouble(4.56, buf);
        assertEquals("+456E+00", ebcdic(8));
        impliedTwo.putDouble(4.569, buf);  // digits past the precision are dropped, not rounded
        assertEquals("+456E+00", ebcdic(8));
    }

    @Test
    public void externalFloatSignsGoByTheirOwnSetting() throws Exception {
        // The fourth and fifth flags control the mantissa's and the exponent's plus sign
        // separately, and a blank stands for plus where it is not shown.
        ExternalFloatField expPlus = new ExternalFloatField(0, 5, 3, false, true, false);
        expPlus.putDouble(12.345, buf);
        assertEquals(" 12.345E+00", ebcdic(11));
        assertEquals(12.345, expPlus.getDouble(buf), 1e-12);
        buf[0] = (byte) 0x4E;  // '+' on a mantissa that shows none
        assertThrows(IllegalStateException.class, () -> expPlus.getDouble(buf));
        ExternalFloatField mantPlus = new ExternalFloatField(0, 5, 3, true, false, false);
        mantPlus.putDouble(12.345, buf);
        assertEquals("+12.345E 00", ebcdic(11));
        assertEquals(12.345, mantPlus.getDouble(buf), 1e-12);
        buf[8] = (byte) 0x4E;  // '+' on an exponent that shows none
        assertThrows(IllegalStateException.class, () -> mantPlus.getDouble(buf));
        buf[7] = (byte) 0xF0;  // no 'E'
        assertThrows(IllegalStateException.class, () -> mantPlus.getDouble(buf));
    }

    @Test
    public void ibmFloat() {
        // IBM hexadecimal float packs a sign bit, a 7-bit power-of-16 exponent biased by 64 and a
        // 24-bit fraction, so 1.0 is hex 0.1 times 16^1, written 41 100000.
        IbmFloatField f = new IbmFloatField(0);
        f.putFloat(1.0f, buf);
        assertEquals("41100000", hex(4));
        assertEquals(1.0f, f.getFloat(buf), 0f);
        // 118.625 is hex 76.A, or 0.76A times 16^2: exponent 42 plus the sign bit gives C2.
        f.putFloat(-118.625f, buf);
        assertEquals("C276A000", hex(4));
        assertEquals(-118.625f, f.getFloat(buf), 0f);
        // Exponent 21 gives 16^-31, or 2^-124, and fraction 2/16 adds 2^-3, for 2^-127 exactly.
        f.putFloat(Float.MIN_NORMAL / 2, buf);  // subnormal: 2^-127
        assertEquals("21200000", hex(4));
        assertEquals(Float.MIN_NORMAL / 2, f.getFloat(buf), 0f);
    }

    @Test
    public void ibmFloatOutOfFloatRange() {
        IbmFloatField f = new IbmFloatField(0);
        // The largest IBM value, near 16^63, is beyond float range and reads as positive infinity.
        ByteUtil.putInt(0x7FFFFFFF, buf, 0);
        assertEquals(Float.POSITIVE_INFINITY, f.getFloat(buf), 0f);
        ByteUtil.putInt(0x80100000, buf, 0);  // 16^-65
        // 16^-65 underflows to zero but keeps its sign, so the result is -0.0 with bits 80000000.
        assertEquals(0x80000000, Float.floatToIntBits(f.getFloat(buf)));
        f.putFloat(Float.NaN, buf);
        // NaN is written as 7FFFFFFF, the same bytes that read back as infinity above.
        assertEquals("7FFFFFFF", hex(4));
    }

    @Test
    public void ebcdicStrings() throws Exception {
        // By default the string is padded on the right with EBCDIC blanks (40) and trailing blanks
        // are trimmed on read.
        StringField right = new StringField(0, 6);
        right.putString("AB", buf);
        assertEquals("C1C240404040", hex(6));
        assertEquals("AB", right.getString(buf));
        assertEquals("AB    ", new StringField(0, 6, false).getString(buf));
        // This form pads on the left, and reading trims the leading blanks.
        StringField left = new StringField(0, 6, true, true);
        left.putString("AB", buf);
        assertEquals("    AB", ebcdic(6));
        assertEquals("AB", left.getString(buf));
        // A too-long string is cut to six characters by default, while the strict form throws
        // instead.
        right.putString("ABCDEFGH", buf);
        assertEquals("ABCDEF", right.getString(buf));
        StringField strict = new StringField(0, 6, true, false, false);
        assertThrows(IllegalArgumentException.class, () -> strict.putString("ABCDEFG", buf));
        assertThrows(IllegalArgumentException.class, () -> new StringField(0, 6, true, false, true, "UTF-8"));
    }
}
