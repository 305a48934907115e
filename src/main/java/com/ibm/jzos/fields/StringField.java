/*
 * Maps a fixed-length region of a byte array, at the field offset plus an optional buffer offset,
 * to and from a Java String through a character encoding whose space must be byte 0x40. Reading
 * can first drop leading or trailing 0x40 and 0x00 bytes, chosen by padLeft, and then decodes what
 * is left. Writing encodes the string, fills the unused part of the region with 0x40 on the left
 * or right, and copies the bytes in, either cutting off or rejecting strings that are too long.
 * The constructors chain to the six-argument one, which defaults to trimming, right padding,
 * allowed truncation and Cp1047.
 */
package com.ibm.jzos.fields;

import com.ibm.jzos.ZUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Character or String Field
 */
public class StringField implements Field
{
    /**
     * Byte used both as the fill on output and as a blank to strip on input, which is why
     * setEncoding insists on it.
     */
    private static final byte EBCDIC_SPACE = (byte)0x40;
    public static final char HIGH_VALUE = (char)0x9F;
    public static final String DEFAULT_ENCODING = "Cp1047";

    private int offset;
    private int length;
    private boolean trim;
    private boolean padLeft;
    private boolean allowTruncation;
    private String encoding;

    public StringField(int offset, int length)
    {
        this(offset, length, true);
    }

    public StringField(int offset, int length, boolean trim)
    {
        this(offset, length, trim, false);
    }

    public StringField(int offset, int length,
            boolean trim, boolean padLeft)
    {
        this(offset, length, trim, padLeft, true);
    }

    public StringField(int offset, int length,
            boolean trim, boolean padLeft,
            boolean allowTruncation)
    {
        this(offset, length, trim, padLeft, allowTruncation, DEFAULT_ENCODING);
    }

    public StringField(int offset, int length,
            boolean trim, boolean padLeft,
            boolean allowTruncation,
            String encoding)
    {
        this.offset = offset;
        this.length = length;
        this.trim = trim;
        this.padLeft = padLeft;
        this.allowTruncation = allowTruncation;
        setEncoding(encoding);
    }

    /**
     * Builds a String of len copies of ch; a negative len makes the array allocation throw
     * NegativeArraySizeException.
     */
    public static String makeString(int len, char ch)
    {
        char[] charray = new char[len];
        Arrays.fill(charray, ch);
        return new String(charray);
    }

    public int getByteLength()
    {
        return length;
    }

    /**
     * Set the byte length
     * @param len new byte length
     */
    public void setByteLength(int len)
    {
        length = len;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public String getString(byte[] bytes)
    {
        return getString(bytes, 0);
    }

    public String getString(byte[] bytes, int bufOffset)
    {
        int start = bufOffset + offset;
        int len = length;
        if (trim)
        {
            if (padLeft)
            {
                // With left padding, only leading blanks and NULs are skipped; for bytes 40 40 C1
                // C2 40, start moves ahead 2 and len becomes 3, so the trailing 40 is still
                // decoded.
                while (len > 0 && (bytes[start] == EBCDIC_SPACE || bytes[start] == (byte)0x00))
                {
                    start += 1;
                    len -= 1;
                }
            }
            else
            {
                // Scans back from the last byte; for C1 C2 40 00 00, len drops from 5 to 2. An
                // all-blank field gives len 0 and an empty string.
                int i = start + length - 1;
                while (i >= start && (bytes[i] == EBCDIC_SPACE || bytes[i] == (byte)0x00))
                {
                    i -= 1;
                    len -= 1;
                }
            }
        }
        String string = null;
        try
        {
            string = new String(bytes, start, len, getEncoding());
        }
        catch (UnsupportedEncodingException uee)
        {
            // An unknown encoding name is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException("Unsupported encoding", uee);
        }
        return string;
    }

    /** {@inheritDoc} */
    public void putString(String string, byte[] bytes)
    {
        putString(string, bytes, 0);
    }

    /** {@inheritDoc} */
    public void putString(String string, byte[] bytes, int bufOffset)
    {
        int start = bufOffset + offset;
        byte sourceBytes[] = null;
        try
        {
            sourceBytes = string.getBytes(getEncoding());
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new RuntimeException("Unsupported encoding", uee);
        }
        // Checked before any byte is written, so a rejected string leaves the buffer untouched.
        if (allowTruncation == false && sourceBytes.length > length)
            throw new IllegalArgumentException("String too long");
        // For a length of 8 and 5 encoded bytes, padLength is 3.
        int padLength = length - sourceBytes.length;
        if (padLength > 0)
        {
            int from, to;
            if (padLeft)
            {
                from = start;
                // Start moves past the padding, so with padLength 3 the spaces fill start to
                // start+2 and the copy begins at start+3.
                to = start += padLength;
            }
            else
            {
                from = start + length - padLength;
                to = start + length;
            }
            for (int i = from; i < to; i++)
            {
                bytes[i] = EBCDIC_SPACE;
            }
        }
        else if (padLength < 0)
        {
            // A longer source gets padLength 0, so the copy below takes exactly length bytes,
            // keeping the leading bytes and dropping the rest.
            padLength = 0;
        }
        // Copies sourceBytes.length bytes when padded, or length bytes when cut off, always ending
        // inside the region.
        System.arraycopy(sourceBytes, 0, bytes, start, length - padLength);
    }

    /**
     * Get the encoding charset
     * @return encoding identifier
     */
    public String getEncoding()
    {
        if (encoding == null) {
            // When no encoding is stored, the system property wins, then the platform default on
            // z/OS, then Cp1047; the result is cached in the field.
            encoding = System.getProperty("jzos.fields.string.encoding");
            if (encoding == null) {
                if ("z/OS".equalsIgnoreCase(System.getProperty("os.name")))
                    encoding = getDefaultPlatformEncoding();
                else
                    encoding = DEFAULT_ENCODING;
            }
        }
        return encoding;
    }

    /**
     * Set the encoding charset
     * @param encoding encoding identifier
     */
    public void setEncoding(String encoding)
    {
        if (encoding == null) {
            this.encoding = DEFAULT_ENCODING;
        } else {
            try {
                // Rejects any encoding that does not turn a space into 0x40, because trimming and
                // padding compare raw bytes against that value.
                if (EBCDIC_SPACE != " ".getBytes(encoding)[0]) {
                    throw new IllegalArgumentException("Encoding must be an EBCDIC variant");
                }
            }
            catch (UnsupportedEncodingException uee) {
                throw new RuntimeException("Unsupported encoding", uee);
            }
            this.encoding = encoding;
        }
    }

    private String getDefaultPlatformEncoding() {
        return ZUtil.getDefaultPlatformEncoding();
    }

    /**
     * Is Allow Truncation
     * @return true if truncation allowed
     */
    public boolean isAllowTruncation()
    {
        return allowTruncation;
    }

    /**
     * Set allow truncation
     * @param allowTruncation truncation on output allowed
     */
    public void setAllowTruncation(boolean allowTruncation)
    {
        this.allowTruncation = allowTruncation;
    }


    /**
     * Is it a pad left field
     * @return true if pad left, false if pad right
     */
    public boolean isPadLeft()
    {
        return padLeft;
    }

    /**
     * Set pad left
     * @param padLeft true if pad left, false if pad right
     */
    public void setPadLeft(boolean padLeft)
    {
        this.padLeft = padLeft;
    }

    /**
     * Is it a trim field
     * @return true if trimming option set
     */
    public boolean isTrim()
    {
        return trim;
    }

    /**
     * Set trim field
     * @param trim true if string trim on input
     */
    public void setTrim(boolean trim)
    {
        this.trim = trim;
    }

    /**
     * Compare two Fields as Strings
     * @param aString1 String to compare to aString2
     * @param aString2 String to compare to aString1
     * @return true if they are equal
     */
    public boolean equals(String aString1, String aString2) {
        // Null-safe: two nulls count as equal, and a null first argument with a non-null second
        // gives false.
        if (aString1 == aString2)
            return true;
        if (aString1 == null)
            return false;
        return aString1.equals(aString2);
    }

}
