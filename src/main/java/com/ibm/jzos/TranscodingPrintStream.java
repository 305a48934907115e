package com.ibm.jzos;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A PrintStream that writes in the given encoding. With transcoding enabled, bytes written
 * directly (write) are taken to be in the JVM's default encoding and are transcoded as well,
 * so that everything reaching the stream is in the given encoding.
 */
public class TranscodingPrintStream extends PrintStream {

	private final String encoding;
	private final boolean enableTranscoding;

	public TranscodingPrintStream(OutputStream os, boolean autoFlush, String encoding,
			boolean enableTranscoding) throws UnsupportedEncodingException {
		// With transcoding, characters go out in the default encoding and are transcoded by write
		super(os, autoFlush, enableTranscoding ? Charset.defaultCharset().name() : encoding);
		" ".getBytes(encoding);
		this.encoding = encoding;
		this.enableTranscoding = enableTranscoding;
	}

	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] buf, int off, int len) {
		if (!enableTranscoding) {
			super.write(buf, off, len);
			return;
		}
		try {
			byte[] transcoded = new String(buf, off, len, Charset.defaultCharset()).getBytes(encoding);
			super.write(transcoded, 0, transcoded.length);
		} catch (UnsupportedEncodingException e) {
			// checked when the stream was made
			throw new IllegalStateException(e);
		}
	}
}
