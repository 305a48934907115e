package com.ibm.jzos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Wrapper for MVS system logger operations that operate on an existing
 * logstream.
 */
public class ZLogstream {
    static {
        ZUtil.touch();
    }

    /** Name of the logstream */
    private String logstreamName;

    /** C copy of the logstream work area stored in the java object as a long */
    private long hWork;

    /** indicates read only - write enforced at java level */
    private boolean readOnly;

    /** Read cursor token */
    private int browseToken;

    /**
     * Default write retried count.
     * 
     * @see #getWriteRetryCount
     */
    public static final int DEFAULT_WRITE_RETRY_COUNT = 20;

    /** Retry count for write retries */
    private int writeRetryCount = DEFAULT_WRITE_RETRY_COUNT;

    /**
     * Default time between write retries.
     * 
     * @see #getRetrySleepTimeMs
     */
    public static final long DEFAULT_RETRY_SLEEP_MS = 50;

    /** Time to wait between write retries */
    private long retrySleepTimeMs = DEFAULT_RETRY_SLEEP_MS;

    /**
     * Connects to the named logstream for read and write access.
     * 
     * @param name
     *            logstream name
     * @throws ZLogstreamException
     *             if connect fails
     */
    public ZLogstream(String name) throws ZLogstreamException {
        this(name, false);
    }

    /**
     * Connects to the named logstream with specified access.
     * 
     * @param name
     *            logstream name
     * @param readOnly
     *            true if read-only
     * @throws ZLogstreamException
     *             if connect fails
     */
    public ZLogstream(String name, boolean readOnly) throws ZLogstreamException {
        logstreamName = name;
        this.readOnly = readOnly;
        checkSecurityManager(readOnly);
        hWork = nativeConnect(name, readOnly);
    }

    /**
     * Closes any connection to the logstream, freeing resources allocated. The
     * logstream then may not be used, unless it is reopened with a subsequent
     * call to the {@link #reconnect()} method.
     * 
     * @throws ZLogstreamException
     *             error closing logstream
     */
    public synchronized void close() throws ZLogstreamException {
        if (isClosed())
            return;

        // remove any pending browse session
        if (browseToken != 0) {
            try {
                // ignore failures ending the browse session
                browseEnd();
            } catch (ZLogstreamException ignore) {
            }
        }

        try {
            nativeDisconnect(hWork);
        } finally {
            hWork = 0;
        }
    }

    /**
     * @return whether the underlying connection has been closed.
     */
    public boolean isClosed() {
        return hWork == 0;
    }

    /**
     * @return whether the underlying connection is not closed.
     * 
     * @see #isClosed
     */
    public boolean isOpen() {
        return hWork != 0;
    }

    /**
     * Shut down then re-establish the logstream connection.
     * @throws ZLogstreamException
     *             error reconnecting logstream
     */
    public synchronized void reconnect() throws ZLogstreamException {
        if (isOpen()) {
            try {
                close();
            } catch (ZLogstreamException ignore) {
            }
        }
        hWork = nativeConnect(logstreamName, readOnly);
    }

    /**
     * Write bytes to the logstream.
     * <p>
     * If the connection token has become invalid, the logstream is reconnected
     * and the write retried. If the staging data set is still being formatted
     * or is full, the write is retried after sleeping for the retry interval.
     * At most {@link #getWriteRetryCount()} retries are made.
     * 
     * @param bytes
     *            data to write
     * @param offset
     *            start offset in <code>bytes</code> to write from
     * @param len
     *            number of bytes to write
     * @param synch
     *            true to use synchronous write
     * @throws ZLogstreamException
     *             error during write
     * @throws NullPointerException
     *             if bytes is null
     * @see #setWriteRetryCount
     * @see #setRetrySleepTimeMs
     */
    public synchronized void write(byte[] bytes, int offset, int len, boolean synch)
            throws ZLogstreamException {
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        checkOpenForWrite();

        int retriesLeft = writeRetryCount;
        for (;;) {
            try {
                nativeWrite(hWork, bytes, offset, len, synch);
                break;
            } catch (ZLogstreamException zle) {
                // if link is broken, reconnect and try again
                if (zle.isTokenInvalidError() && retriesLeft-- > 0) {
                    reconnect();
                    continue;
                }

                // see whether we've got a "in special state - try again"
                // message
                if ((zle.isStagingFormattingNotFinished() || zle
                        .isStagingDatasetFull()) && retriesLeft-- > 0) {
                    sleepBetweenRetries();
                    continue;
                }

                throw zle;
            }
        }
    }

    /**
     * Starts a browse cursor initialized to the beginning of the browse range.
     * 
     * @param activeOnly
     *            true to browse only active blocks
     * @param oldest
     *            true to start at oldest block
     * @throws ZLogstreamException
     *             browse failure
     */
    public synchronized void browseStart(boolean activeOnly, boolean oldest)
            throws ZLogstreamException {
        checkOpen();
        if (hasBrowseSession()) {
            throw new IllegalStateException("Browse session already started");
        }
        browseToken = nativeBrowseStart(hWork, activeOnly, oldest);
    }

    /**
     * Starts a browse cursor positioned by searching for the specified
     * timestamp.
     * 
     * @param activeOnly
     *            true to browse only active blocks
     * @param timestamp
     *            timestamp to start search at
     * @throws ZLogstreamException
     *             browse failure
     */
    public synchronized void browseStartSearch(boolean activeOnly, long timestamp)
            throws ZLogstreamException {
        checkOpen();
        if (hasBrowseSession()) {
            throw new IllegalStateException("Browse session already started");
        }
        browseToken = nativeBrowseStartSearch(hWork, activeOnly, timestamp);
    }

    /**
     * Starts a browse cursor positioned at the supplied block id.
     * 
     * @param activeOnly
     *            true to browse only active blocks
     * @param blockID
     *            starting block id
     * @throws ZLogstreamException
     *             browse failure
     */
    public synchronized void browseStartBlockID(boolean activeOnly, long blockID)
            throws ZLogstreamException {
        checkOpen();
        if (hasBrowseSession()) {
            throw new IllegalStateException("Browse session already started");
        }
        browseToken = nativeBrowseStartBlockid(hWork, activeOnly, blockID);
    }

    /**
     * Ends any browse session. If there is no active browse session, the
     * request is ignored.
     * 
     * @throws ZLogstreamException
     *             browse failure
     */
    public synchronized void browseEnd() throws ZLogstreamException {
        checkOpen();
        if (!hasBrowseSession())
            return;
        try {
            nativeBrowseEnd(hWork, browseToken);
        } finally {
            browseToken = 0;
        }
    }

    /**
     * @return whether there is an open browse session
     */
    public boolean hasBrowseSession() {
        return browseToken != 0;
    }

    /**
     * Deletes all blocks of the logstream.
     * 
     * @throws ZLogstreamException
     *             deletion failed
     */
    public synchronized void deleteAll() throws ZLogstreamException {
        checkOpenForWrite();
        nativeDelete(hWork, false, 0);
    }

    /**
     * Deletes blocks from the oldest block up to the supplied blockID.
     * 
     * @param blockID
     *            upper limit for block id range
     * @throws ZLogstreamException
     *             deletion failed
     */
    public synchronized void deleteRange(long blockID) throws ZLogstreamException {
        checkOpenForWrite();
        nativeDelete(hWork, true, blockID);
    }

    /**
     * Reads the next block of the browse session in the given direction,
     * starting a browse session if none is active.
     * 
     * @param bytes
     *            output buffer
     * @param offset
     *            starting offset of first data byte
     * @param forward
     *            true for forward, false for backward
     * @return data length read, or -1 if end of data reached
     * @throws ZLogstreamException
     *             read failure
     * @see #readBlockID
     */
    public synchronized int readCursor(byte[] bytes, int offset, boolean forward)
            throws ZLogstreamException {
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        checkOpen();
        if (browseToken == 0) {
            try {
                browseStart(true, forward);
            } catch (ZLogstreamException zle) {
                // no data in stream - return -1
                if (zle.isStreamEmpty()) {
                    return -1;
                }
                throw zle;
            }
        }
        try {
            return nativeBrowseReadCursor(hWork, browseToken, bytes, offset, forward);
        } catch (ZLogstreamException zle) {
            // end - return -1 for read methods
            if (zle.isEndReached()) {
                return -1;
            } else {
                throw zle;
            }
        }
    }

    /**
     * Reads the block with the specified block id, starting a browse session if
     * none is active.
     * 
     * @param blockID
     *            block id to look for
     * @param bytes
     *            output buffer
     * @param offset
     *            starting offset of first data byte
     * @return the length of data read, or -1 if the stream is empty
     * @throws ZLogstreamException
     *             read failure
     */
    public synchronized int readBlockID(long blockID, byte[] bytes, int offset)
            throws ZLogstreamException {
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        checkOpen();
        if (browseToken == 0) {
            try {
                browseStart(true, true);
            } catch (ZLogstreamException zle) {
                // no data in stream - return -1
                if (zle.isStreamEmpty()) {
                    return -1;
                }
                throw zle;
            }
        }
        return nativeBrowseReadBlock(hWork, browseToken, false, blockID, bytes, offset);

    }

    /**
     * Reads the block found by searching for the specified timestamp, starting
     * a browse session if none is active.
     * 
     * @param timestamp
     *            timestamp to search for
     * @param bytes
     *            output buffer
     * @param offset
     *            starting offset of first data byte
     * @return the length of data read, or -1 if the stream is empty
     * @throws ZLogstreamException
     *             read failure
     */
    public synchronized int readSearch(long timestamp, byte[] bytes, int offset)
            throws ZLogstreamException {
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        checkOpen();
        if (browseToken == 0) {
            try {
                browseStart(true, true);
            } catch (ZLogstreamException zle) {
                // no data in stream - return -1
                if (zle.isStreamEmpty()) {
                    return -1;
                }
                throw zle;
            }
        }
        return nativeBrowseReadBlock(hWork, browseToken, true, timestamp, bytes, offset);
    }

    /**
     * Pull out record information for the last record read in the current
     * browse session.
     * 
     * @param bytes
     *            buffer to receive record
     * @param offset
     *            offset in output buffer to to place result
     * @return the length of the buffer filled out
     * @throws ZLogstreamException
     *             read failure
     */
    public synchronized int getLastRecordRead(byte[] bytes, int offset) throws ZLogstreamException {
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        checkOpen();
        return nativeBrowseGetLastRecordRead(hWork, bytes, offset);
    }

    /**
     * Returns an output stream that writes separated logstream blocks
     * (logstream blocks are delimited by control-U characters).
     * <p>
     * Returned stream buffers a single record until it sees a delimiter and
     * then writes the data to the logstream.
     * 
     * @param synch
     *            use synchronous writes.
     * @return new output stream
     * @see #getOutputStream(boolean, byte)
     */
    public OutputStream getOutputStream(boolean synch) {
        // control-U separator
        return getOutputStream(synch, (byte) 0x15);
    }

    /**
     * Returns an output stream that writes each segment written to it as a
     * separate logstream block. Segments are delimited by the specified
     * separator; an incomplete segment is buffered until the next separator.
     * The buffered segment is flushed before closing the stream.
     * 
     * @param synch
     *            use synchronous writes
     * @param separator
     *            separator (delimiter)
     * @return new output stream
     * @see #getOutputStream(boolean)
     * @throws IllegalStateException
     *             if the logstream is closed or not open for writing
     */
    public OutputStream getOutputStream(final boolean synch, final byte separator) {
        checkOpenForWrite();
        return new OutputStream() {
            private BOS bos = new BOS(1024);

            @Override
            public void close() throws IOException {
                try {
                    // flush (which writes the last segment if needed)
                    flush();
                } finally {
                    ZLogstream.this.close();
                }
            }

            @Override
            public void write(int b) throws IOException {
                byte[] buf = new byte[1];
                buf[0] = (byte) b;
                write(buf, 0, 1);
            }

            @Override
            public void write(byte[] b) throws IOException {
                write(b, 0, b.length);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (ZLogstream.this) {
                    int start = off;
                    int end = off + len;

                    for (int i = off; i < end; i++) {
                        if (b[i] == separator) {
                            if (bos.size() > 0) {
                                // write any leftover bytes
                                bos.write(b, start, i - start);
                                ZLogstream.this.write(bos.getRawBuf(), 0, bos.size(), synch);
                                bos.reset();
                            } else if (i - start > 0) {
                                ZLogstream.this.write(b, start, i - start, synch);
                            } else {
                                // zero length segment - write a single null
                                byte[] nullbyte = new byte[1];
                                nullbyte[0] = 0;
                                ZLogstream.this.write(nullbyte, 0, 1, synch);
                            }
                            start = i + 1;
                        }
                    }
                    if (start < end) {
                        bos.write(b, start, end - start);
                    }
                }
            }

            @Override
            public void flush() throws IOException {
                synchronized (ZLogstream.this) {
                    // write the last segment if needed
                    if (bos.size() > 0) {
                        ZLogstream.this.write(bos.getRawBuf(), 0, bos.size(), synch);
                        bos.reset();
                    }
                }
            }
        };

    }

    /**
     * Returns a {@link PrintStream} to use to send character data to this
     * logstream. The data is written in segments delimited by control-U
     * (0x15) bytes. In the case of asynchronous writes, you may have to
     * <em>flush</em> the stream to ensure that segments are written.
     * 
     * @param encoding
     *            The name of a supported character encoding.
     * @param synch
     *            use synchronous writes.
     * @return encoding print stream
     * @throws UnsupportedEncodingException
     *             if the encoding is not supported.
     */
    public PrintStream getPrintStream(String encoding, boolean synch)
            throws UnsupportedEncodingException {
        return new TranscodingPrintStream(getOutputStream(synch), false, encoding, true);
    }

    /**
     * Returns an {@link InputStream} that reads data from the current logstream
     * from the oldest to the newest block, not implementing
     * {@link InputStream#mark} nor {@link InputStream#reset}. A control-U
     * byte is appended after each logstream block.
     * 
     * @return input stream
     * @see #getInputStream(byte)
     */
    public InputStream getInputStream() {
        // delimits logstream segments with control-U chars
        return getInputStream((byte) 0x15);
    }

    /**
     * Reads data from the current logstream from the oldest to the newest
     * block, not implementing {@link InputStream#mark} nor
     * {@link InputStream#reset}. The given separator is appended after each
     * logstream block, and a single read may span several blocks.
     * 
     * @param separator
     *            char to insert after each segment.
     * @return new input stream
     * @see #getInputStream()
     */
    public InputStream getInputStream(final byte separator) {
        checkOpen();
        return new InputStream() {
            private byte[] recBuf;

            private int recBufLen = 0;

            private int recBufUsed = 0;

            @Override
            public void close() throws IOException {
                ZLogstream.this.close();
            }

            @Override
            public int read() throws IOException {
                byte[] buf = new byte[1];

                int nRead = read(buf, 0, 1);
                if (nRead < 0)
                    return nRead;
                return buf[0] & 0xff;
            }

            @Override
            public int read(byte[] buf) throws IOException {
                return read(buf, 0, buf.length);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (b == null) {
                    throw new NullPointerException();
                } else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length)
                        || ((off + len) < 0)) {
                    throw new IndexOutOfBoundsException();
                } else if (len == 0) {
                    return 0;
                }

                int origLen = len;

                // lazy initialization, with room for the separator
                if (recBuf == null) {
                    recBuf = new byte[getMaxBlockLength() + 1];
                }

                // Deal with any leftovers first.
                int recBufLeft = recBufLen - recBufUsed;
                if (recBufLeft > 0) {
                    int amtToUse = Math.min(len, recBufLeft);
                    System.arraycopy(recBuf, recBufUsed, b, off, amtToUse);
                    len -= amtToUse;
                    off += amtToUse;
                    recBufUsed += amtToUse;
                }

                // Then get new records until the buffer is full or the
                // stream ends.
                while (len > 0) {
                    recBufUsed = 0;
                    recBufLen = readCursor(recBuf, 0, true);
                    if (recBufLen <= 0) {
                        break;
                    }
                    recBuf[recBufLen++] = separator;

                    // what doesn't fit is kept for the next read
                    int amtToUse = Math.min(len, recBufLen);
                    System.arraycopy(recBuf, recBufUsed, b, off, amtToUse);
                    len -= amtToUse;
                    off += amtToUse;
                    recBufUsed += amtToUse;
                }

                int nRead = origLen - len;

                if (nRead > 0) {
                    return nRead;
                } else {
                    return -1;
                }
            }
        };
    }

    /**
     * @return the name of this logstream
     */
    public String getName() {
        return logstreamName;
    }

    /**
     * @return connection token, possibly <code>null</code> if closed
     */
    public byte[] getToken() {
        if (isClosed())
            return null;
        return nativeGetToken(hWork);
    }

    /**
     * @return current block id
     */
    public synchronized long getBlockID() {
        checkOpen();
        return nativeGetBlockid(hWork);
    }

    /**
     * @return current timestamp
     */
    public synchronized long getTimestamp() {
        checkOpen();
        return nativeGetTimestamp(hWork);
    }

    /**
     * @return logstream maximum block length
     */
    public synchronized int getMaxBlockLength() {
        checkOpen();
        return nativeGetMaxBlockLength(hWork);
    }

    /**
     * @return the number of times that write retries will be made when the
     *         write attempts in the {@link #write} method fail with a link
     *         problems, or the staging data set is still being formatted or
     *         is full.
     * @see #DEFAULT_WRITE_RETRY_COUNT
     */
    public int getWriteRetryCount() {
        return writeRetryCount;
    }

    /**
     * @param writeRetryCount
     *            count of number of times to retry writes. Must be
     *            non-negative.
     */
    public void setWriteRetryCount(int writeRetryCount) {
        if (writeRetryCount < 0)
            throw new IllegalArgumentException("Retry count may not be negative");
        this.writeRetryCount = writeRetryCount;
    }

    /**
     * Returns the time to wait before retrying. If the staging data set is not
     * finished being formatted, or is full, the write will sleep after the
     * failed attempt and before the retry.
     * 
     * @return the time to wait before retrying
     * @see #DEFAULT_RETRY_SLEEP_MS
     */
    public long getRetrySleepTimeMs() {
        return retrySleepTimeMs;
    }

    /**
     * @param retryTimeMs
     *            time to wait before making a subsequent retry - must be
     *            non-negative.
     */
    public void setRetrySleepTimeMs(long retryTimeMs) {
        if (retryTimeMs < 0)
            throw new IllegalArgumentException("Retry time  may not be negative");
        this.retrySleepTimeMs = retryTimeMs;
    }

    /**
     * @return Returns true if the timestamps are GMT.
     */
    public synchronized boolean isGMT() {
        checkOpen();
        return nativeIsGMT(hWork);
    }

    /**
     * @param isGMT
     *            true if timestamps are GMT.
     */
    public synchronized void setGMT(boolean isGMT) {
        checkOpen();
        nativeSetGMT(hWork, isGMT);
    }

    /**
     * Returns a string representation of this object.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("ZLogstream(");
        sb.append('\"');
        sb.append(logstreamName);
        sb.append("\"");
        if (isClosed()) {
            sb.append(", (closed)");
        }
        sb.append(")");
        return sb.toString();
    }

    // Native method declarations

    private native long nativeConnect(String name, boolean readOnly) throws ZLogstreamException;

    private native void nativeDisconnect(long handle) throws ZLogstreamException;

    private native void nativeWrite(long handle, byte[] bytes, int offset, int len, boolean synch)
            throws ZLogstreamException;

    private native int nativeBrowseStart(long handle, boolean activeOnly, boolean oldest)
            throws ZLogstreamException;

    private native int nativeBrowseStartBlockid(long handle, boolean activeOnly, long blockID)
            throws ZLogstreamException;

    private native int nativeBrowseStartSearch(long handle, boolean activeOnly, long timestamp)
            throws ZLogstreamException;

    private native int nativeBrowseReadCursor(long handle, int token, byte[] bytes, int offset,
            boolean forward) throws ZLogstreamException;

    private native int nativeBrowseReadBlock(long handle, int token, boolean search, long key,
            byte[] bytes, int offset) throws ZLogstreamException;

    private native void nativeBrowseEnd(long handle, int token) throws ZLogstreamException;

    private native int nativeBrowseGetLastRecordRead(long handle, byte[] bytes, int offset)
            throws ZLogstreamException;

    private native void nativeDelete(long handle, boolean range, long blockID)
            throws ZLogstreamException;

    private native byte[] nativeGetToken(long handle);

    private native long nativeGetBlockid(long handle);

    private native long nativeGetTimestamp(long handle);

    private native int nativeGetMaxBlockLength(long handle);

    private native boolean nativeIsGMT(long handle);

    private native void nativeSetGMT(long handle, boolean isGMT);

    /**
     * Sleeps for the retry interval, ignoring interrupts.
     */
    private void sleepBetweenRetries() {
        try {
            Thread.sleep(retrySleepTimeMs);
        } catch (InterruptedException ignore) {
        }
    }

    private void checkSecurityManager(boolean readOnly) {
        SecurityManager sm = System.getSecurityManager();
        if (sm == null) {
            return;
        }
        String path = "/LOGSTREAM/" + logstreamName;
        path = path.replace('.', '/');
        if (readOnly) {
            sm.checkRead(path);
        } else {
            sm.checkWrite(path);
        }
    }

    private void checkOpen() {
        if (isClosed()) {
            throw new IllegalStateException("Logstream " + logstreamName + " is not open");
        }
    }

    private void checkOpenForWrite() {
        checkOpen();
        if (readOnly) {
            throw new IllegalStateException("Logstream " + logstreamName + " is not open in write mode");
        }
    }

    /**
     * Simple method to make superclass field available.
     * 
     */
    private static class BOS extends ByteArrayOutputStream {
        public BOS() {
            super();
        }

        public BOS(int size) {
            super(size);
        }

        byte[] getRawBuf() {
            return this.buf;
        }
    }
}
