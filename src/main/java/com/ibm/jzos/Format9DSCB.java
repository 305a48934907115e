/*
 * Wraps a Format-9 DSCB buffer and reads its one-byte key; the caller's array is held as is, not
 * copied.
 */
package com.ibm.jzos;

import com.ibm.jzos.fields.AssemblerDatatypeFactory;
import com.ibm.jzos.fields.BinaryAsIntField;

/**
 * A Format-9 DSCB (extended attributes), whose key byte is X'09'.
 */
public class Format9DSCB implements DSCB
{
    public final static int BUF_LEN = 140;

    protected byte[] bytes;

    protected static AssemblerDatatypeFactory factory = new AssemblerDatatypeFactory();
    /**
     * As the first field of a fresh factory it sits at offset 0, and being unsigned it reads 0 to
     * 255.
     */
    protected static BinaryAsIntField _DS9KEYID = factory.getBinaryAsIntField(1, false);

    public Format9DSCB(byte[] buffer)
    {
        // Only the length is checked; the key byte is not checked against X'09'.
        if (buffer.length < BUF_LEN)
            throw new IllegalArgumentException("buffer length");
        bytes = buffer;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public int getDS9KEYID()
    {
        return _DS9KEYID.getInt(bytes);
    }
}
