package com.ibm.jzos.fields;

/**
 * Field accessor class for modeling a signed or unsigned COBOL external decimal
 * (zoned decimal, display numeric) field of various length, up to precision 18.  Eg
 * 
 * Unsigned:
 * 
 *   05 NUM-NNN        PICTURE 999.  ** 3 bytes, precision of 3
 *   05 NUM-NNNNNN     PICTURE 9(6). ** 6 bytes, precision of 6
 * 
 * Signed:
 * 
 *   05 SGN-NNN-L         PICTURE S9(3) SIGN IS LEADING.
 *   05 SGN-NNN-OS-L      PICTURE S9(3) SIGN IS LEADING SEPARATE.
 *   
 *   05 SGN-NNN           PICTURE S9(3).     ** sign trailing, in the zone of the last byte
 *   05 SGN-NNN-OS        PICTURE S9(3) SIGN IS TRAILING SEPARATE.
 * 
 * This accessor also supports the blank when zero option.
 */
public class ExternalDecimalAsLongField implements LongAccessor {
	private int offset;
	private int length;
	private int precision;  // no decimal point is allowed
	private boolean signed;
	private boolean signTrailing;
	private boolean signExternal;
    private boolean blankWhenZero;
	
	private static final byte EBCDIC_MINUS = (byte) 0x60;
	private static final byte EBCDIC_PLUS = (byte) 0x4e;
	private static final byte EBCDIC_SPACE = (byte) 0x40;
	private static long[] MAX_VALUES = {0, 9L, 99L, 999L, 9999L, 99999L, 999999L, 9999999L, 99999999L, 999999999L, 
		9999999999L, 99999999999L, 999999999999L, 9999999999999L, 99999999999999L, 999999999999999L, 
		9999999999999999L, 99999999999999999L, 999999999999999999L};

	public ExternalDecimalAsLongField(int offset, int precision, boolean signed, boolean signTrailing, boolean signExternal, boolean blankWhenZero) {
		if (precision < 1 || precision > 18)
			throw new IllegalArgumentException("precision");
		this.offset = offset;
		this.precision = precision;
		this.length = precision + (signExternal? 1: 0);
		this.signed = signed;
		this.signTrailing = signed && signTrailing;
		this.signExternal = signed && signExternal;
		this.blankWhenZero = blankWhenZero;
	}

    /* (non-Javadoc)
	 * @see com.ibm.jzos.fields.LongAccessor#getByteLength()
	 */
    public int getByteLength() {
        return length;
    }

    /* (non-Javadoc)
	 * @see com.ibm.jzos.fields.LongAccessor#getOffset()
	 */
    public int getOffset() {
        return offset;
    }
    
    /* (non-Javadoc)
	 * @see com.ibm.jzos.fields.LongAccessor#setOffset(int)
	 */
    public void setOffset(int offset) {
        this.offset = offset;
    }
	
	/* (non-Javadoc)
	 * @see com.ibm.jzos.fields.LongAccessor#getLong(byte[])
	 */
	public long getLong(byte[] buffer) {
		return getLong(buffer, 0);
	}

	/* (non-Javadoc)
	 * @see com.ibm.jzos.fields.LongAccessor#getLong(byte[], int)
	 */
	public long getLong(byte[] buffer, int bufOffset) {
		int ifirst = offset + bufOffset;
		int ilast = ifirst + length - 1;
		
		if (blankWhenZero)
			if (isAllBlanks(buffer, ifirst, ilast))
				return 0;
		
		// if signed determine plus or minus sign
	    boolean effectiveSign = true;
	    if (signed) {
		    if (signExternal) {  // separate (not in byte)
			    if (signTrailing)
				    effectiveSign = buffer[ilast--] != EBCDIC_MINUS;
				else				
				    effectiveSign = buffer[ifirst++] != EBCDIC_MINUS;
			} else {				// sign is in the zone nibble of the last or first byte 
			    int signHighNibble = buffer[signTrailing? ilast: ifirst];
			    signHighNibble = signHighNibble & 0xf0;  // eg convert 0xd2 to 0xd0
				effectiveSign = (signHighNibble != 0xd0 && signHighNibble != 0xb0);  // 0xd0 and 0xb0 are minus sign zones
			}
	    }  // signed 
	    
	    // get the numeric field value
	    long value = 0;
		for (int i = ifirst; i <= ilast; i++) {
			byte b = buffer[i];
			value = value*10 + (b & 0x0f);
		}

	    return effectiveSign? value: -value;  // negate if minus sign
	}
	
	private boolean isAllBlanks(byte[] buffer, int ifirst, int ilast) {
		for (int i = ifirst; i <= ilast; i++) {
			if (buffer[i] != EBCDIC_SPACE)
				return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.jzos.fields.LongAccessor#putLong(long, byte[])
	 */
	public void putLong(long value, byte[] buffer) throws IllegalArgumentException {
		putLong(value, buffer, 0);
	}

	/* (non-Javadoc)
	 * @see com.ibm.jzos.fields.LongAccessor#putLong(long, byte[], int)
	 */
	public void putLong(long value, byte[] buffer, int bufOffset)
			throws IllegalArgumentException {

		int ifirst = offset + bufOffset;     // start of the field
		int ilast = ifirst + length - 1;     // goes to the right
		
		if (blankWhenZero && value == 0) {
			for (int i = ifirst; i <= ilast; i++) {
				buffer[i] = EBCDIC_SPACE;
			}
			return;
		}
			
		if (value > MAX_VALUES[precision])
			throw new IllegalArgumentException("value out of range");
		
	    byte signNibble = (byte)0xf0;   // unsigned so preced with f
	    byte signByte = EBCDIC_PLUS;
    		
		if (signed) {
			if (value < 0) {
				if (value < -MAX_VALUES[precision])
					throw new IllegalArgumentException("value out of range");
			    signNibble = (byte)0xd0;  // negative so precede with digit 0 and 0xd bits
			    signByte = EBCDIC_MINUS;
			    value = -value;           // now its positive
			}
			else
			    signNibble = (byte)0xc0; // positive so precede with digit 0 and 0xc bits
			
			if (signExternal) {  // separate (not in byte)
				if (signTrailing)
					buffer[ilast--] = signByte;
			    else
				    buffer[ifirst++] = signByte;
			}
		}
		else if (value < 0) {
			throw new IllegalArgumentException("value out of range");		
		}
		
		// fill in the digits from right to left, low order first
		for (int i = ilast; i >= ifirst; i--) {  // go from right to left
			if (value != 0) {
				buffer[i] = (byte) (0xf0 | (value % 10));
				value = value/10;
			}
			else
				buffer[i] = (byte)0xf0;  // zero padding
		}
		
		if (signed && !signExternal) {    // sign if not external
		    if (signTrailing) 
			    buffer[ilast] = (byte)((buffer[ilast] & 0x0f) | signNibble);
		    else
			    buffer[ifirst] = (byte)((buffer[ifirst] & 0x0f) | signNibble);
		}
	}

    
    /* (non-Javadoc)
	 * @see com.ibm.jzos.fields.LongAccessor#isSigned()
	 */
	public boolean isSigned() {
		return signed;
	}

	/* (non-Javadoc)
	 * @see com.ibm.jzos.fields.LongAccessor#equals(java.lang.Long, long)
	 */
	public boolean equals(Long aLong, long along) {
		if (aLong == null)
			return false;
		return aLong.longValue() == along;
	}

	/* (non-Javadoc)
	 * @see com.ibm.jzos.fields.LongAccessor#isBlankWhenZero()
	 */
	public boolean isBlankWhenZero() {
		return blankWhenZero;
	}

	/**
	 * @return the signExternal
	 */
	public boolean isSignExternal() {
		return signExternal;
	}

	/**
	 * @return the signTrailing
	 */
	public boolean isSignTrailing() {
		return signTrailing;
	}

	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @return the precision
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * @param signExternal the signExternal to set
	 */
	public void setSignExternal(boolean signExternal) {
		this.signExternal = signed && signExternal;
		this.length = precision + (this.signExternal? 1: 0);
	}
	
}
