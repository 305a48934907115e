/*
 * Wraps a native handle, opened against a DD name, for reading and writing VSAM records. The
 * constructor opens the handle and then fetches its LRECL. Reads go straight to the native
 * getBuffer, filling the caller's array. Writes are framed into a private buffer, each record as a
 * 4-byte big-endian length followed by its data, and handed to the native put when the buffer
 * fills and on flush, point, advance or close. A handle of 0 marks the object as closed, and any
 * failed read or put closes it before the exception propagates.
 */
package com.ibm.jzos;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads and writes records of a VSAM data set allocated to a DD name.
 * Output records are buffered and written when the buffer is full,
 * on flush() and on close().
 */
public class JesVsam {
    /**
     * Output buffer size used by the two-argument constructor.
     */
    private static final int DEFAULT_BUFFER_SIZE = 16384;
    
    /** Read mode: records.
     */
    public static final int MODE_RECORD = 0x04;
    
    /** Read mode: binary.
     */
    public static final int MODE_BINARY = 0x02;

    /** Read mode: text, with a record delimiter appended to each record.
     */
    public static final int MODE_TEXT = 0x01;
    
    static {
        // Runs once when the class is initialised, before any constructor or native method of this
        // class can be reached.
        ZUtil.touch();
    }
    
    /** 
     * Internal native handle to the JVI
     */
    private long hJVI;
    
    /**
     * True if the JVI was opened for output
     */
    private boolean isWrite;
    
    /**
     * The opened VSAM files LRECL
     */
    private int lrecl;
    
    /**
     * A flag indicating that the output file should be fixed length
     */
    private boolean isFixedLength;

    /**
     * An output buffer
     */
    private byte[] buffer;
    
    /**
     * The current buffer offset end.
     */
    private int bufEnd;
    
    /**
     * The DD name
     */
    private String ddname;
    
    /**
     * The RBAR from the last successful native close, as 8 bytes. It stays all zero until then,
     * and close() returns it again when the object is already closed.
     */
    private byte[] closeRbar = new byte[8];
    
	/**
	 * Tries the native logger first. If that throws anything, including an Error such as a link
	 * failure, only the message is printed to standard error and the level is dropped.
	 */
	public static void logDiagnostic(int level, String msg) {
        try {
            basicLogDiagnostic(level, msg);
        } catch (Throwable t) {
            System.err.println(msg);
        }
    }
    
    /**
     * Opens the JVI for the given DD name with output record
     * buffering.
     * @param ddname
     * @param isWrite if true, then open for output
     * @throws IOException if there was an open error
     */
    public JesVsam(String ddname, boolean isWrite) throws IOException 
    {
        // Defaults to fixed-length output and a 16384-byte buffer; both only matter when isWrite
        // is true.
        this(ddname, isWrite, true, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Opens the JVI for the given DD name
     * @throws JesVsamException 
     */
    public JesVsam(String ddname, boolean isWrite, boolean isFixedLength, int bufferSize) throws JesVsamException {
        this.ddname = ddname;
        this.isWrite = isWrite;
        // Open must come first because getLrecl needs the handle. If open throws, no object is
        // created.
        hJVI = open(ddname, isWrite);
        this.lrecl = getLrecl(hJVI);
        // Only writers get a buffer, so a reader keeps buffer null and isFixedLength false.
        // bufferSize must be at least LRECL plus 4, or a single record's frame cannot fit even in
        // an empty buffer.
        if (isWrite) {
            this.isFixedLength = isFixedLength;
            buffer = new byte[bufferSize];
            bufEnd = 0;
        }
    }
    
    /**
     * Flushes and closes the JVI
     * @return 8 byte RBAR when closed
     * @throws JesVsamException if the JVI can not be closed.
     */    
    public byte[] close() throws JesVsamException 
    {
    	// A second close returns the cached RBAR instead of throwing. flush runs before the native
    	// close; if its put fails, flush has already closed the handle and rethrows.
    	if (! isOpen())
    		return closeRbar;
        flush();
        return closeWithoutFlush();
    }
    
    /**
     * Closes the JVI without flushing buffered output
     * @return 8 byte RBAR when closed
     * @throws JesVsamException if the JVI can not be closed.
     */
    public byte[] closeWithoutFlush() throws JesVsamException 
    {
    	if (! isOpen())
    		return closeRbar;
        try {
            // The finally clears the handle even when the native close throws. The object then
            // counts as closed, and a later close returns the earlier closeRbar instead of
            // retrying.
            long rbar = close(hJVI);
            closeRbar = ByteUtil.longAsBytes(rbar);
        } finally {
            hJVI = 0L;
        }
        return closeRbar;
    }

    /**
     * hJVI is 0 whenever no native handle is held: after any close and after a failed read or put.
     */
    public boolean isOpen() {
        return hJVI != 0L;
    }
    
    /**
     * Flush the output to the JVI
     * @throws JesVsamException if an error occur while writing
     */
    public void flush() throws JesVsamException {
        // Unlike close, flushing a closed object throws. For a reader, or a writer with nothing
        // buffered, this is only the open check.
        assertOpen();
        if (isWrite && bufEnd > 0) {
            try {
                put(hJVI, buffer, bufEnd);
            } catch (JesVsamException je) {
                // A failed put closes the handle without flushing, then rethrows. The finally
                // empties the buffer either way, so records buffered before the failure are
                // dropped, not retried.
                try { closeWithoutFlush(); } catch (Throwable ignore) { }
                throw je;
            } finally {
                bufEnd = 0;
            }
        }
    }

    /**
     * Returns the logical record length for the VSAM file
     */
    public int getLrecl() {
        return lrecl;
    }
    
    /**
     * Set the LRECL for this VSAM file prior to writing.
     * @param lrecl
     */
    public void setLrecl(int lrecl) {
        // Only changes the Java-side value that write() uses for the length check and fixed-length
        // padding; the native handle is not told.
        this.lrecl = lrecl;
    }
    
    /**
     * Returns the RBAR
     */
    public long getRbar() throws JesVsamException {
        assertOpen();
        return getRbar(hJVI);
    }
    
    /**
     * Returns the DD name passed into this object's constructor.
     */
    public String getDDName() {
        return ddname;
    }
    
    /**
     * Reads a single buffer from the JVI.
     * Equivalent to invoking readBuffer(buffer, mode, Integer.MAX_VALUE)
     */
    public int readBuffer(byte[] buffer, int mode) throws JesVsamException {
    	// Collapses the packed result to a byte count. A negative result means end of file and
    	// becomes -1; otherwise only the low 31 bits are kept. For 0x0000000300000050, meaning
    	// three records and 80 bytes, this returns 80.
    	long recsAndBytesRead = readBuffer(buffer, mode, Integer.MAX_VALUE);
    	if (recsAndBytesRead < 0)   // EOF
    		return -1;
    	return (int)(recsAndBytesRead & 0x7FFFFFFF);
    }
	    
    /**
     * Reads a record or lines of records from the JVI into the given buffer.
     * An attempt is made to fill <b>buffer</b> with as many lines/records up to
     * given <b>maxRecords</b>
     * @param buffer a byte array buffer to read into
     * @param mode MODE_BINARY, MODE_TEXT
     * @param maxRecords The maximum number of records to read
     * @return the top half of the return code 
     * indicates how many records were read (of maxRecords)
     * Lower half of the return code indicates 
     * the number of bytes that were fetched from the JVI
     * @throws JesVsamException if a fatal error occurred
     */
    public long readBuffer(byte[] buffer, int mode, int maxRecords) throws JesVsamException
    {
        assertOpen();
        long recsAndBytesRead = -1;
        try {
	        // On a read failure the handle is closed before rethrowing, so later calls on this
	        // object report it as not open.
	        recsAndBytesRead = getBuffer(hJVI, buffer, mode, maxRecords);
        } catch (JesVsamException e) {
            try { closeWithoutFlush(); } catch (Throwable ignore) { }
            throw e;
        }
        return recsAndBytesRead;   
    }			

    /** 
     * Positions the VSAM file to the RBA (relative byte address).
     * If this JVI is open for write, its buffers are flushed.
     * @throws JesVsamException if the file can not be positioned or is not open.
     */
    public void point(long rba) throws JesVsamException {
        // Flushing first writes any buffered records before the position moves. It also throws if
        // the object is closed.
        flush();
        point(hJVI, rba);
    }

	/** 
	 * Advances the current position by the records specified.
	 * @param numrecs a positive/negative count of records to move the current file position
	 * @param buflen The buffer length of the record that will be read to determine how much to advance.
	 * @return the result of the native advance
	 * @throws JesVsamException if the file can not be positioned.
	 */
    public int advance(int numrecs, int buflen) throws JesVsamException
    {
        // Flushing first writes any buffered records before the position moves. It also throws if
        // the object is closed.
        flush();
        return advance(hJVI, numrecs, buflen);
    }

    /** 
     * Write a record to the VSAM file.
     * This is equivalent to invoking write(record, 0, record.length).
     * @param record to write
     * @throws JesVsamException if the write was unsuccessful.
     */
    public void write(byte[] record) throws JesVsamException {
        // A null record throws NullPointerException here.
        write(record, 0, record.length);
    }
    
    /** 
     * Write a record to the VSAM file
     * @param record to write
     * @param offset in byte array to start reading
     * @param len length of the record to write
     * @throws JesVsamException if the write was unsuccessful.
     */
    public void write(byte[] record, int offset, int len) throws JesVsamException {
        assertOpen();
        // A record longer than LRECL is refused before anything is buffered, so the buffer stays
        // unchanged.
        if (len > lrecl)
            throw new JesVsamException(3, 4, 3, "Record length " +len+  " > lrecl " +lrecl);
        int len_prefix;
        // Fixed-length frames always claim LRECL data bytes; variable-length frames claim just
        // len. With LRECL 80 and a 50-byte record, a fixed frame uses 84 buffer bytes and a
        // variable one uses 54.
        if (isFixedLength)
        	len_prefix = lrecl; // buffer padding (if rec len < lrecl)
        else
        	len_prefix = len;
        // Flushes when the next frame, the 4-byte prefix plus its data, would not fit in the space
        // left.
        if (buffer.length - bufEnd < len_prefix+4)
            flush();
        // Length prefix in big-endian order, so 80 is written as 00 00 00 50.
        buffer[bufEnd++]  = (byte)((len_prefix >>> 24) & 0xFF);
        buffer[bufEnd++]  = (byte)((len_prefix >>> 16) & 0xFF);
        buffer[bufEnd++]  = (byte)((len_prefix >>>  8) & 0xFF);
        buffer[bufEnd++]  = (byte)((len_prefix >>>  0) & 0xFF);
        System.arraycopy(record, offset, buffer, bufEnd, len);
        // Fills the gap from len up to LRECL with 0x40 bytes. In the 80/50 example that is 30
        // bytes, and bufEnd then moves by the full 80.
        if (isFixedLength && len < lrecl) {
        	Arrays.fill(buffer, bufEnd+len, bufEnd+lrecl, (byte)0x40);
            bufEnd += lrecl;
        } else
            bufEnd += len;
    }
    
    public boolean isWrite() {
        return isWrite;
    }

    /**
     * Shared guard that raises JesVsamException with codes 3, 4, 2 once the handle has been
     * cleared to 0.
     */
    private void assertOpen() throws JesVsamException
    {
        if (!isOpen()) 
            throw new JesVsamException(3, 4, 2, "VSAM file is not open");
    }
    
    /**
	 * Opens a VSAM file.
     * @param ddname a valid DD name
     * @param isWrite open mode:  true==WRITE; false==READ
     * @return the JVI handle
     * @throws JesVsamException if an error occur while trying to open the JVI.
	 */
    private native long open(String ddname, boolean isWrite) throws JesVsamException;
    
    /** 
     * Closes a VSAM file
     * @param hJVI handle previously returned by open
     * @throws JesVsamException if an error occurs while trying to close the JVI.
     */
    private native long close(long hJVI) throws JesVsamException;

    /**
     * Writes an output buffer
     * @param hJVI
     * @param buffer byte buffer containing record lengths and data to write
     * @param length in bytes to write
     * @throws JesVsamException if the write was unsuccessful.
     */
    private native void put(long hJVI, byte[] buffer, int length) throws JesVsamException;
    
    /** 
     * Reads a buffer from the JVI 
     * @param hJVI handle previously returned by open
     * @param buffer a byte array buffer to read into
     * @param mode can be either MODE_BINARY, MODE_RECORD or MODE_TEXT
     * @param maxRecords the maximum number of records to read
     * @return the top half of the return code 
     * indicates how many records were read (of maxRecords)
     * Lower half of the return code indicates 
     * the number of bytes that were fetched from the JVI
     * @throws JesVsamException if an error occur while reading
     */
	private native long getBuffer(long hJVI, byte[] buffer, int mode, int maxRecords) throws JesVsamException;
	
	/** 
	 * Advances the file position forwards/backwards
	 * @param hJVI
	 * @param numrecs number of records to advance
	 * @param buflen the buffer length of the record to read for determining 
     *               how far to advance records
	 * @throws JesVsamException if the advance was unsuccessful
	 */
	private native int advance(long hJVI, int numrecs, int buflen) throws JesVsamException;
	
	/** 
     * Positions the VSAM file to the RBA (relative byte address).
	 */
    private native void point(long hJVI, long rba) throws JesVsamException;
    
	/** Get the Relative Byte Address (RBAR) of the last read/write 
	 * @return the relative byte address of the last read/write
	 * @throws JesVsamException if the RBAR can not be obtained.
	 */
    private native long getRbar(long hJVI) throws JesVsamException;
	
    /** 
     * Returns the record length of the VSAM JVI
     */
    private native int getLrecl(long hJVI) throws JesVsamException;
	
	/**
	 * Sets the logging level of the native code
	 * @param level the logging level
	 */
	public static native void setLoggingLevel(int level);
	
	/**
	 * Logs a message at the given level.
	 * @param level the logging level
	 * @param msg the string to log
	 */
	private static native void basicLogDiagnostic(int level, String msg);
}
