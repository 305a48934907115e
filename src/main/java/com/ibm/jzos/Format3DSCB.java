/*
 * Wraps a Format-3 DSCB buffer and reads its key from the first four bytes as an unsigned int; the
 * buffer is kept by reference, so later writes to it show through getDS3KEYID.
 */
package com.ibm.jzos;

import com.ibm.jzos.fields.AssemblerDatatypeFactory;
import com.ibm.jzos.fields.BinaryAsIntField;

/**
 * A Format-3 DSCB (additional extents), whose key holds four X'03' bytes.
 */
public class Format3DSCB implements DSCB
{
    public final static int BUF_LEN = 140;

    protected byte[] bytes;

    protected static AssemblerDatatypeFactory factory = new AssemblerDatatypeFactory();
    protected static BinaryAsIntField _DS3KEYID = factory.getBinaryAsIntField(4, false);

    public Format3DSCB(byte[] buffer)
    {
        // A shorter buffer is rejected; a longer one is accepted and its extra bytes are ignored.
        if (buffer.length < BUF_LEN)
            throw new IllegalArgumentException("buffer length");
        bytes = buffer;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public int getDS3KEYID()
    {
        return _DS3KEYID.getInt(bytes);
    }
}
