package com.ibm.jzos.fields;

import java.math.BigDecimal;

/**
 * This field accessor models a COBOL external floating-point field.
 * The layout is:
 * 
 *   mantissa sign            1 byte (minus, plus or space)
 *   mantissa digits          precision bytes, with an explicit decimal point
 *                            unless the decimal point is implied
 *   exponent designator      1 byte ('E')
 *   exponent sign            1 byte (minus, plus or space)
 *   exponent digits          2 bytes
 */
public class ExternalFloatField implements DoubleAccessor {
	private static final byte EBCDIC_MINUS = (byte) 0x60;
	private static final byte EBCDIC_PLUS = (byte) 0x4e;
	private static final byte EBCDIC_SPACE = (byte) 0x40;
	private static final byte EBCDIC_E = (byte) 0xC5;
	private static final byte EBCDIC_DOT = (byte) 0x4B;
	private static final byte EBCDIC_0 = (byte) 0xF0;
	private static final byte EBCDIC_1 = (byte) 0xF1;
	private static final byte EBCDIC_2 = (byte) 0xF2;
	private static final byte EBCDIC_3 = (byte) 0xF3;
	private static final byte EBCDIC_4 = (byte) 0xF4;
	private static final byte EBCDIC_5 = (byte) 0xF5;
	private static final byte EBCDIC_6 = (byte) 0xF6;
	private static final byte EBCDIC_7 = (byte) 0xF7;
	private static final byte EBCDIC_8 = (byte) 0xF8;
	private static final byte EBCDIC_9 = (byte) 0xF9;
	private static final String NORMALIZED_ZERO = "0.0E0";
	                      
	private boolean showMantissaPlusSign;  // plus sign instead of space for a non-negative mantissa
	private boolean showExponentPlusSign;  // plus sign instead of space for a non-negative exponent
	private boolean impliedDecimal;
	private int scale;       // number of digits after the decimal point
	private int precision;   // number of mantissa digits
	private int length;
	private int offset;
	
	public ExternalFloatField(int offset, int precision, int scale, boolean mantissaPlusSign, boolean exponentPlusSign, boolean impliedDecimal) {
		this.offset = offset;
		this.precision = precision;
		this.scale = scale;
		if (precision < 1 || precision > 18)
			throw new IllegalArgumentException("precision");
		if (scale < 0 || scale > precision)
			throw new IllegalStateException("scale");
		this.showMantissaPlusSign = mantissaPlusSign;
		this.showExponentPlusSign = exponentPlusSign;
		this.impliedDecimal = impliedDecimal;
		length = 1 + precision + (impliedDecimal? 0: 1) + 4;
		// 		+ 1                    sign
		//		+ precision            all mantissa digits
		//		+ (impliedDecimal? 0:1)	explicit decimal point
		//		+ 1						exponent designator
		//		+ 1						exponent sign
		//		+ 2						exponent digits
	}

	public double getDouble(byte[] buffer) {
		return getDouble(buffer, 0);
	}

	public double getDouble(byte[] buffer, int bufOffset) {
		int off = offset + bufOffset;
		StringBuffer sb = new StringBuffer();
		
		if ( isNegative(buffer[off++], showMantissaPlusSign) ) {
			sb.append("-");
		}
		if ( !impliedDecimal && precision == scale )
			off++;  // the field's decimal point comes first: skip it
		sb.append( getDigitAsChar(buffer[off++]) );  // number before decimal
		sb.append( '.' );
		
		for (int i = precision-1+(impliedDecimal || precision == scale? 0: 1); i > 0; i--) {
			byte b = buffer[off++];
			if ( b == EBCDIC_DOT ) {
				if ( impliedDecimal )
					throw new IllegalStateException("Unexpected decimal point");
			}
			else
			    sb.append( getDigitAsChar(b) );
		}

		if ( buffer[off++] != EBCDIC_E ) 
			throw new IllegalStateException("Missing exponent designator");
		sb.append('e');
		
	    boolean negExp = isNegative(buffer[off++], showExponentPlusSign);
	    int exp = (buffer[off++] & 0x0f) * 10;
	    exp += (buffer[off++] & 0x0f);
	    if ( negExp ) 
	    	exp *= -1;  
	    // adjust the exponent for the field's decimal point position,
	    // to get a normalized form with one digit to the left of the decimal point
	    if ( precision == scale )
	    	exp--;  // ie .545E0 is same as 5.45E-1
	    else {
	    	for (int i = precision-scale; i > 1; i--)
	    		exp++;
	    }
	    
	    sb.append( exp );
	    sb.append('d');
		return Double.parseDouble( sb.toString() );
	}

	public void putDouble(double value, byte[] buffer) {
		putDouble(value, buffer, 0);
	}

	public void putDouble(double value, byte[] buffer, int bufOffset) {  // won't keep exactly same precision as double, eg get(put(dval))!=dval
		int off = offset + bufOffset;  // start at offset of PICTURE in this buffer
		if ( Double.isInfinite(value) ) {
			throw new IllegalArgumentException("infinity");
		}
		if ( Double.isNaN(value) ) {
			throw new IllegalArgumentException("NaN");
		}
		
		boolean isNegative = (value < 0);
		value = Math.abs( value );
		int expBias = 0;
		
		String s;
		if ( value == 0 )
			s = NORMALIZED_ZERO;
		else {
			if (value < 10000000 && value >= .001) {   // Double.toString uses plain notation in this range, so scale it up
				expBias = 20;                        // above the 19 fractional digits it can give, so the result has an exponent;
				                                     // compensated in the exponent below; scaled in decimal, so no digit changes
				s = new BigDecimal(Double.toString(value)).scaleByPowerOfTen(expBias).toString();
			}
			else
				s = Double.toString(value);          // scientific rep with one digit before the decimal point
		}

		buffer[off++] = isNegative? EBCDIC_MINUS
                      : showMantissaPlusSign? EBCDIC_PLUS: EBCDIC_SPACE;
         
         // next the digits and decimal of the mantissa, shifting the exponent
         // for the digits placed before the field's decimal point
         int expShift = (value == 0)? 0: 1-(precision-scale);
         
         byte[] decimal = getDecimalBytes( s );   // put the mantissa in EBCDIC
         System.arraycopy(decimal, 0, buffer, off, decimal.length);
         off += decimal.length;
         buffer[off++] = EBCDIC_E;
         
         int exp = Integer.parseInt( s.substring(s.indexOf('E')+1) );
         exp += expShift - expBias;

            // ** '-' in exponent forces a minus sign, but '+' does not force a plus sign, space used instead
         if ( exp < 0 )
        	  buffer[off++] = EBCDIC_MINUS;
         else if ( showExponentPlusSign )
        	  buffer[off++] = EBCDIC_PLUS;
         else
             buffer[off++] = EBCDIC_SPACE;
         
         String expDigits = Integer.toString( Math.abs(exp) );
         buffer[off++] = (expDigits.length() == 1)? EBCDIC_0
                       : getCharAsEbcdicByte( expDigits.charAt(0) );  // either ebcdic 0 or ebcdic digit
         buffer[off] = getCharAsEbcdicByte( expDigits.charAt( expDigits.length()-1 ) );  // last digit
	}
    
    /* (non-Javadoc)
	 * @see com.ibm.jzos.fields.DoubleAccessor#getByteLength()
	 */
    public int getByteLength() {
        return length;
    }

    /* (non-Javadoc)
	 * @see com.ibm.jzos.fields.DoubleAccessor#getOffset()
	 */
    public int getOffset() {
        return offset;
    }
    
    /* (non-Javadoc)
	 * @see com.ibm.jzos.fields.DoubleAccessor#setOffset(int)
	 */
    public void setOffset(int offset) {
        this.offset = offset;
    }

	private char getDigitAsChar( byte b ) {
		switch ( b ) {
		case EBCDIC_0:
			return '0';
		case EBCDIC_1:
			return '1';
		case EBCDIC_2:
			return '2';
		case EBCDIC_3:
			return '3';
		case EBCDIC_4:
			return '4';
		case EBCDIC_5:
			return '5';
		case EBCDIC_6:
			return '6';
		case EBCDIC_7:
			return '7';
		case EBCDIC_8:
			return '8';
		case EBCDIC_9:
			return '9';
		default:
			throw new IllegalStateException("Bad decimal digit");
		}
	}
	
	private byte getCharAsEbcdicByte( char c ) {
		switch ( c ) {
		case 'E':
			return EBCDIC_E;
		case '.':
			return EBCDIC_DOT;
		case '0':
			return EBCDIC_0;
		case '1':
			return EBCDIC_1;
		case '2':
			return EBCDIC_2;
		case '3':
			return EBCDIC_3;
		case '4':
			return EBCDIC_4;
		case '5':
			return EBCDIC_5;
		case '6':
			return EBCDIC_6;
		case '7':
			return EBCDIC_7;
		case '8':
			return EBCDIC_8;
		case '9':
			return EBCDIC_9;
		default:
			throw new IllegalStateException("Bad mantissa char");
		}
	}
	
	// plusShown is the setting of the sign read: the mantissa's or the exponent's, as putDouble writes them
	private boolean isNegative( byte b, boolean plusShown ) {
		switch ( b ) {
			case EBCDIC_MINUS:
				return true;
			case EBCDIC_PLUS:
				if ( !plusShown )
					throw new IllegalStateException("Unexpected mantissa or exponent plus sign");
				return false;
			case EBCDIC_SPACE:
				if ( plusShown )
					throw new IllegalStateException("Missing expected mantissa or exponent plus sign");
				return false;
			default:
				throw new IllegalStateException("Bad mantissa or exponent sign");
		}
	}

	// copies the mantissa digits of s into EBCDIC, skipping the decimal point of s
	// and placing the field's own decimal point (unless implied), padding with trailing zeroes
	private byte[] getDecimalBytes( String s ) {
		
		byte[] bytes = new byte[ precision + (impliedDecimal? 0: 1) ];
		int pointIdx = precision-scale;
		if (!impliedDecimal)
			bytes[pointIdx] = EBCDIC_DOT;
		int off = 0;
		int i = 0;
		while (off < bytes.length) {
			if ( !impliedDecimal && off == pointIdx ) {
				off++;
				continue;
			}
			byte b = getCharAsEbcdicByte( s.charAt(i) );  
			if (b == EBCDIC_E)
				break;
			if (b == EBCDIC_DOT) {  // skip the decimal point within the characters of the double value
				i++;
				b = getCharAsEbcdicByte( s.charAt(i) );
			}
			bytes[off++] = b;
			i++;
		}
		for (; off < bytes.length; off++) {   // fill with trailing zeroes
			if ( impliedDecimal || off != pointIdx )
				bytes[off] = EBCDIC_0;
		}
		
		return bytes;
	}
    

	/* (non-Javadoc)
	 * @see com.ibm.jzos.fields.DoubleAccessor#equals(java.lang.Double, double)
	 */
	public boolean equals(Double aDouble, double aDoubleOther) {
		if (aDouble == null)
			return false;
		return aDouble.doubleValue() == aDoubleOther;
	}

	/**
	 * @return the impliedDecimal
	 */
	public boolean isImpliedDecimal() {
		return impliedDecimal;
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
	 * @return the scale
	 */
	public int getScale() {
		return scale;
	}

	/**
	 * @return the showExponentPlusSign
	 */
	public boolean isShowExponentPlusSign() {
		return showExponentPlusSign;
	}

	/**
	 * @return the showMantissaPlusSign
	 */
	public boolean isShowMantissaPlusSign() {
		return showMantissaPlusSign;
	}
    
}
