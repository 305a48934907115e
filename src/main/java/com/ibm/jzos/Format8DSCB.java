package com.ibm.jzos;

/**
 * A Format-8 DSCB: the Format-1 layout for a data set on an extended address volume,
 * with DS1FMTID '8'.
 */
public class Format8DSCB extends Format1DSCB
{
    public Format8DSCB(byte[] buffer)
    {
        super(buffer);
    }
}
