package com.ibm.jzos;

import com.ibm.os390.security.PlatformThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

public class ZUtil {
	static {
		loadLibrary();
		initializeLoggingLevel();
		initializeDefaultPlatformEncoding();
		reportVersion();
		cachedJobname = null;
		cachedStepname = null;
		cachedProcStepname = null;
		cachedJobid = null;
		cachedTsoUptAddr = 0;
	}

	private ZUtil() {
	}

	/* Logging levels */
	public static final int LOG_ERR = 0;
	public static final int LOG_WARN = 1;
	public static final int LOG_NOTICE = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_DEBUG = 4;
	public static final int LOG_TRACE = 5;

	/* Logging level letters, indexed by level */
	private static final String loggingLevels = "EWNIDT";

	public static final int SMF_HEADER_PREFIX_LEN = 24;

	public static final String JZOS_MERGE_SYSOUT_PROPERTY = "jzos.merge.sysout";

	private static String defaultPlatformEncoding;

	private static String cachedJobname;
	private static String cachedStepname;
	private static String cachedProcStepname;
	private static String cachedJobid;
	private static long cachedTsoUptAddr;

	private static final String BUILD_PROPERTIES_NAME = "build_version.properties";
	private static final String BUILD_VERSION_KEY = "BUILD_VERSION";

	/**
	 * Returns the default platform encoding.
	 * 
	 * This is the value last given to <code>redirectStandardStreams()</code>
	 * or <code>setDefaultPlatformEncoding()</code>, or else the codepage of
	 * the current locale.
	 * 
	 * The default encoding is <code>IBM-1047</code>
	 * @return codepage as IBM-nnn
	 */
	public static String getDefaultPlatformEncoding() {
		return defaultPlatformEncoding;
	}

	/**
	 * Sets the default platform encoding.
	 * @param encoding codepage as IBM-nnn
	 * @throws UnsupportedEncodingException if encoding is unknown
	 */
	public static void setDefaultPlatformEncoding(String encoding)
		throws UnsupportedEncodingException {
		" ".getBytes(encoding);
		defaultPlatformEncoding = encoding;
	}

	/**
	 * Get all the environment variables
	 * @return environment variables as an array of strings
	 */
	public native static String[] environ();

	/**
	 * Get all the environment variables as a properties object
	 * @return environment variables in a Properties object
	 */
	public static Properties getEnvironment() {
		String[] environ = environ();
		Properties p = new Properties();
		for (int i = 0; i < environ.length; i++) {
			String var = environ[i];
			int idx = var.indexOf('=');
			if (idx > 0) {
				p.put(var.substring(0, idx), var.substring(idx + 1));
			}
		}
		return p;
	}

	/**
	 * Get the named environment variable
	 * @param name name of the variable
	 * @return value or null if not found
	 */
	public native static String getEnv(String name);

	/**
	 * Set the named environment variable
	 * @param name name of the variable
	 * @param value value of the variable
	 * @throws ErrnoException if an unexpected error occurs
	 */
	public native static void setEnv(String name, String value) throws ErrnoException;

	/**
	 * Returns the current jobname or "UNKNOWN" if the jobname can't be determined
	 * @return jobname
	 */
	public static String getCurrentJobname() {
		cacheJobInfo();
		return cachedJobname;
	}

	/**
	 * Returns the current tsoPrefix, the empty string if there is no prefix, or null if not on TSO
	 * @return tso prefix
	 */
	public static String getCurrentTsoPrefix() {
		cacheJobInfo();
		if (cachedTsoUptAddr != 0L) {
			byte[] uptPrefix = new byte[8];
			ZUtil.peekOSMemory(cachedTsoUptAddr + 16, uptPrefix);
			// Get the last byte as a signed value...
			// If positive, prefix exists with indicated length
			// If not positive, no prefix.
			byte plen = uptPrefix[uptPrefix.length - 1];
			if (plen > 0) {
				try {
					return new String(uptPrefix, 0, plen, "IBM-1047");
				}
				catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
			else {
				return "";
			}
		}
		else {
			return null;
		}
	}
	/**
	 * Returns the current stepname
	 * @return stepname
	 */
	public static String getCurrentStepname() {
		cacheJobInfo();
		return cachedStepname;
	}

	/**
	 * Returns the current procstep stepname or the empty string if not in a proc
	 * @return procstepname
	 */
	public static String getCurrentProcStepname() {
		cacheJobInfo();
		return cachedProcStepname;
	}

	/**
	 * Returns the current job ID (e.g. JOB00794 or STC01987) or null if the job ID cannot be determined
	 * @return job ID
	 */
	public static String getCurrentJobId() {
		cacheJobInfo();
		return cachedJobid;
	}

	/**
	 * Return the current real-time in microseconds since Jan 1, 1970.
	 * @return microseconds since Jan 1, 1970
	 */
	public native static long getCurrentTimeMicros();

	/**
	 * Return the CPU time in microseconds used by the process.
	 * @return CPU time in microseconds
	 */
	public native static long getCpuTimeMicros() throws RcException;

	/**
	 * Returns the current user as reported by PlatformThread.
	 * @return user
	 */
	public static String getCurrentUser() throws RcException {
		return PlatformThread.getUserName();
	}

	/**
	 * Returns a description of the Java version, runtime and VM.
	 * @return Java version information
	 */
	public static String getJavaVersionInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(Messages.getString("ZUtil.JavaVersion")).append(" \"").append(System.getProperty("java.version")).append("\"\n");
		sb.append(System.getProperty("java.runtime.name")).append(" (").append(Messages.getString("ZUtil.Build"));
		sb.append(" ").append(System.getProperty("java.runtime.version")).append(")\n");
		sb.append(System.getProperty("java.vm.name")).append(" (").append(Messages.getString("ZUtil.Build"));
		sb.append(" ").append(System.getProperty("java.vm.version"));
		sb.append(", ").append(System.getProperty("java.vm.info")).append(")");
		return sb.toString();
	}

	/**
	 * Retrieve build_version property from the build_version.properties resource. This is the build version for jzos.jar.
	 * @return build version or null if can't be retrieved
	 */
	public static String getJzosJarVersion() {
		String build_version = null;
		// See if we can find the resource
		InputStream is = ZUtil.class.getResourceAsStream(BUILD_PROPERTIES_NAME);
		if (is != null) {
			try {
				Properties props = new Properties();
				props.load(is);
				build_version = props.getProperty(BUILD_VERSION_KEY);
			} catch (Throwable t) {
				ZUtil.logDiagnostic(LOG_WARN, "Error loading " + BUILD_PROPERTIES_NAME + " - " + t);
			} finally {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}
		return build_version;
	}

	private native static String basicGetJzosDllVersion();

	/**
	 * Retrieve the native DLL build version using a JNI native call
	 * @return build version or null if can't be retrieved
	 */
	public static String getJzosDllVersion() {
		String dllVersion = null;
		try {
			dllVersion = basicGetJzosDllVersion();
		} catch (UnsatisfiedLinkError ignore) {
		}
		return dllVersion;
	}

	/**
	 * Fetches 1, 2, 3, 4, 5, 6, 7, or 8 bytes from the address and returns the bytes as a long value.
	 * The de facto usage is <code>peekOSMemory(address, 4)</code> for a 4 byte word.
	 *  
	 * @param address source address
	 * @param len must be 1, 2, 3, 4, 5, 6, 7 or 8
	 * @return contents as a long
	 * @throws RcException
	 * @see ZUtil#peekOSMemory(long, byte[])
	 * @see ZUtil#peekOSMemory(long, byte[], int, int)
	 */
	public static long peekOSMemory(long address, int len) throws RcException {
		if (len > 8) {
			throw new IllegalArgumentException("len > 8");
		}
		else if (len <= 0) {
			throw new IllegalArgumentException("len <= 0");			
		}
		byte[] bytes = new byte[len];
		peekOSMemory(address, bytes);
		return ByteUtil.bytesAsLong(bytes);
	}

	/**
	 * Fetches <code>bytes.length</code> bytes from the srcAddr and copies them into the byte array.
	 *  
	 * @param srcAddr source address
	 * @param bytes the buffer into which to copy the bytes
	 * @throws RcException
	 * @see ZUtil#peekOSMemory(long, int)
	 * @see ZUtil#peekOSMemory(long, byte[], int, int)
	 */
	public static void peekOSMemory(long srcAddr, byte[] bytes) throws RcException {
		peekOSMemory(srcAddr, bytes, 0, bytes.length);
	}

	/**
	 * Fetches "len" bytes from srcAddr and copies it into the specified
	 * byte array, beginning at the specified offset. 
	 * 
	 * @param srcAddr an address from which to copy byte(s).
	 * @param bytes the buffer into which to copy the byte(s).
	 * @param offset indicates where to start placing bytes into the buffer.
	 * @param len indicates how many bytes to take from the srcAddr.
	 * @throws RcException
	 * @throws IllegalArgumentException
	 * @see ZUtil#peekOSMemory(long, int)
	 * @see ZUtil#peekOSMemory(long, byte[])
	 */
	public static void peekOSMemory(long srcAddr, byte[] bytes, int offset, int len) throws RcException {
		if (offset < 0) {
			throw new IllegalArgumentException("offset must be >= 0");			
		}
		else if (len <= 0) {
			throw new IllegalArgumentException("length must be > 0");			
		}
		else if (bytes.length < offset + len ) {
			throw new IllegalArgumentException("bytes.length < offset + len");			
		}
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new JzosPermission("peekOSMemory"));
		}
		basicPeekOSMemory(srcAddr, bytes, offset, len);
	}

	/**
	 * Log a message at the specified level
	 * @param level one of LOG_ERR, LOG_WARN, LOG_NOTICE, LOG_INFO, LOG_DEBUG, LOG_TRACE
	 * @param msg to be logged
	 */
	public static void logDiagnostic(int level, String msg) {
		if ((level < 0) || (level > LOG_TRACE))
			return;
		try {
			basicLogDiagnostic(level, msg);
		} catch (Throwable t) {
			System.err.println(msg);
		}
	}
	
	/**
	 * Redirects the standard streams using the default platform encoding, with transcoding enabled.
	 * @throws Exception
	 */
	public static void redirectStandardStreams() throws Exception {
		redirectStandardStreams(getDefaultPlatformEncoding(), true);
	}

	/**
	 * Redirects the streams System.out, System.err, and System.in to Dataset files on z/OS.
	 * If the specified requestedEncoding is not supported by JCL (Java Class Library),
	 * the default platform encoding is used instead and false is returned.
	 * 
	 * @param requestedEncoding value as IBM-nnn
	 * @param enableTranscoding enables transcoding on the output streams
	 * @return true if the specified requestedEncoding is supported
	 * @throws Exception
	 */
	public static boolean redirectStandardStreams(String requestedEncoding, boolean enableTranscoding) throws Exception {
		// Already redirected; don't redirect again.
		if (System.out instanceof TranscodingPrintStream) {
			return true;
		}
		// Fall back to the current default encoding if the requested one
		// is not supported by the Java Class Library.
		String effectiveEncoding = requestedEncoding;
		try {
			setDefaultPlatformEncoding(requestedEncoding);
		} catch (UnsupportedEncodingException uee) {
			effectiveEncoding = getDefaultPlatformEncoding();
		}
		final String enc = effectiveEncoding;
		try {
			AccessController.doPrivileged(
					new PrivilegedExceptionAction<Object>() {
						public Object run() throws ZFileException, UnsupportedEncodingException {
							ZFile systemOutFile = null;
							ZFile systemErrFile = null;
							PrintStream outPs = null;
							PrintStream errPs = null;
							boolean mergeSysout = System.getProperty(JZOS_MERGE_SYSOUT_PROPERTY,"").equalsIgnoreCase("true");
							if (mergeSysout) {
								systemOutFile = ZFile.usingStderr();
							} else {
								systemOutFile = new ZFile("//DD:STDOUT", "w");
								systemErrFile = new ZFile("//DD:STDERR", "w");
							}
							try {
								outPs = new TranscodingPrintStream(systemOutFile.getOutputStream(), false, enc, enableTranscoding);
								if (systemErrFile != null) {
									errPs = new TranscodingPrintStream(systemErrFile.getOutputStream(), false, enc, enableTranscoding);
								}
								logDiagnostic(LOG_INFO, "Output encoding '" + enc + "' will be used.");
							} catch (UnsupportedCharsetException uce) {
								logDiagnostic(LOG_ERR, "Unsupported charset, transcoding disabled: " + uce);
								outPs = new PrintStream(systemOutFile.getOutputStream());
								if (systemErrFile != null) {
									errPs = new PrintStream(systemErrFile.getOutputStream());
								}
							}
							// hook them up
							System.setOut(outPs);
							if (errPs != null) {
								System.setErr(errPs);
							} else {
								System.setErr(outPs);
							}
							// hook up System.in also
							try {
								ZFile systemInFile = new ZFile("//DD:STDIN", "r");
								System.setIn(systemInFile.getInputStream());
							} catch (Exception e) {
								System.setIn(new InputStream() { 
									public int read() throws IOException {
										return -1; 
									}
								});
							}
							return null;
						}
					}
			);
		} catch (PrivilegedActionException pae) {
			throw pae.getException();
		}
		return effectiveEncoding.equals(requestedEncoding);
	}

	/**
	 * Creates a new PrintStream, with the given OutputStream, using the
	 * default platform encoding.
	 * @param os The output stream to which values and objects will be printed
	 * @param autoFlush A boolean; if true, the output buffer will be flushed
	 *  whenever a byte array is written, one of the println methods is invoked, 
	 *  or a newline character or byte ('\n') is written
	 * @return PrintStream object
	 * @throws UnsupportedEncodingException
	 */
	public static PrintStream newEncodedPrintStream(OutputStream os, boolean autoFlush)
	throws UnsupportedEncodingException {
		return newEncodedPrintStream(os, autoFlush, getDefaultPlatformEncoding());
	}

	/**
	 * Creates a new PrintStream, with the given OutputStream and encoding. 
	 * @param os The output stream to which values and objects will be printed
	 * @param autoFlush A boolean; if true, the output buffer will be flushed
	 *  whenever a byte array is written, one of the println methods is invoked, 
	 *  or a newline character or byte ('\n') is written
	 * @param encoding the encoding to use
	 * @return PrintStream object
	 * @throws UnsupportedEncodingException
	 */
	public static PrintStream newEncodedPrintStream(OutputStream os, boolean autoFlush, String encoding)
	throws UnsupportedEncodingException {
		return newEncodedPrintStream(os, autoFlush, encoding, true);
	}

	/**
	 * Creates a new PrintStream, with the given OutputStream and encoding
	 * and autoTranscoding enabled or disabled.
	 * @param os The output stream to which values and objects will be printed
	 * @param autoFlush A boolean; if true, the output buffer will be flushed
	 *  whenever a byte array is written, one of the println methods is invoked, 
	 *  or a newline character or byte ('\n') is written
	 * @param encoding the encoding to use
	 * @param enableAutoTranscoding enables transcoding.
	 * @return PrintStream object
	 * @throws UnsupportedEncodingException
	 */
	public static PrintStream newEncodedPrintStream(OutputStream os, boolean autoFlush, String encoding, boolean enableAutoTranscoding)
	throws UnsupportedEncodingException {
		return new TranscodingPrintStream(os, autoFlush, encoding, enableAutoTranscoding);
	}

	public native static int getLoggingLevel();

	public native static void setLoggingLevel(int level);

	private native static void basicLogDiagnostic(int level, String msg);

	private native static void basicPeekOSMemory(long address, byte[] bytes, int offset, int len) throws RcException;

	public native static String getCodePageCurrentLocale();

	/**
	 * Returns the process id of the current JVM.
	 * @return int
	 */
	public native static int getPid();

	/**
	 * Returns the parent process id of the current JVM.
	 * @return int
	 */
	public native static int getPPid();

	/**
	 * Returns the current TOD clock using a native call to the
	 * STCK instruction.
	 * @return byte array of 8 bytes (TOD value)
	 */
	public static byte[] getTodClock() {
		byte[] buffer = new byte[8];
		ZUtil.getTodClock(buffer);
		return buffer;
	}

	/**
	 * Fills in the current TOD clock using a native call to the
	 * STCK instruction.
	 * @param buffer byte array of 8 bytes to be filled in with the TOD value
	 */
	public native static void getTodClock(byte[] buffer);

	/**
	 * Returns the current extended TOD clock using a native call to the
	 * STCKE instruction.
	 * @return byte array of 16 bytes (extended TOD value)
	 */
	public static byte[] getTodClockExtended() {
		byte[] buffer = new byte[16];
		ZUtil.getTodClockExtended(buffer);
		return buffer;
	}

	/**
	 * Fills in the current extended TOD clock using a native call to the
	 * STCKE instruction.
	 * @param buffer byte array of 16 bytes to be filled in with the extended TOD value
	 */
	public native static void getTodClockExtended(byte[] buffer);

	/**
	 * Write an SMF record based on type, subtype and the data record. The
	 * caller is expected to properly fill in the declarative portion of the
	 * jzos SMF record (24 bytes)
	 * @param type SMF type
	 * @param subtype SMF subtype
	 * @param record SMF record with 24 byte header section
	 * @throws ErrnoException
	 */
	public static void smfRecord(int type, int subtype, byte[] record) throws ErrnoException {
		if (record.length < SMF_HEADER_PREFIX_LEN) {
			throw new IllegalArgumentException(Messages.getString("ZUtil.SmfRecordTooShort"));
		}
		basicSmfRecord(type, subtype, record);
	}

	/**
	 * Write an SMF record. The caller is expected to properly fill
	 * in the declarative portion of the record.
	 * @param type SMF type
	 * @param subtype SMF subtype
	 * @param record SMF record with 24 byte header
	 * @throws ErrnoException
	 */
	private native static void basicSmfRecord(int type, int subtype, byte[] record) throws ErrnoException;

	public static String substituteSystemSymbols(String pattern, boolean warn) throws RcException {
		return subSystemSymbols(pattern, warn);
	}
	
	public static String substituteSystemSymbols(String pattern) throws RcException {
		return subSystemSymbols(pattern, false);
	}
	
	private native static String subSystemSymbols(String pattern, boolean warn) throws RcException;
	/* ------------------------------------------
	 * Private Methods
	 * ------------------------------------------
	 */

	private static synchronized void cacheJobInfo() {
		// Return cached job info if it exists
		if (cachedJobname != null)
			return;
		try {
			// Cache the jobname
			long pCVT = peekOSMemory(16, 4);
			long pTCBW = peekOSMemory( pCVT + 0, 4);
			long pTCB = peekOSMemory( pTCBW + 4, 4);
			long pTIOT = peekOSMemory( pTCB + 12, 4);
			byte[] tiotHeader = new byte[24];
			peekOSMemory(pTIOT, tiotHeader);
			// Job name in bytes 0-7
			cachedJobname = new String(tiotHeader, 0, 8, "IBM-1047");
			cachedJobname = cachedJobname.trim();
			// Procstep name in bytes 8-15
			cachedProcStepname = new String(tiotHeader, 8, 8, "IBM-1047");
			cachedProcStepname = cachedProcStepname.trim();
			// Stepname in bytes 16-23
			cachedStepname = new String(tiotHeader, 16, 8, "IBM-1047");
			cachedStepname = cachedStepname.trim();
			// Not in a proc: the procstep field holds the step name
			if (cachedStepname.length() == 0) {
				cachedStepname = cachedProcStepname;
				cachedProcStepname = "";
			}
			// Cache the jobid
			long pJSCB = peekOSMemory( pTCB + 180, 4 );
			long pSSIB = peekOSMemory( pJSCB + 316, 4 );
			byte[] ssibJobname = new byte[8];
			peekOSMemory( pSSIB + 12, ssibJobname );
			cachedJobid=new String(ssibJobname, "IBM-1047"); 
			cachedJobid=cachedJobid.trim();
			// If Tso, cache the address used for the tso prefix
			long pPSCB = peekOSMemory( pJSCB + 264, 4);
			if (pPSCB != 0) {
				cachedTsoUptAddr = peekOSMemory( pPSCB + 52, 4);
			}
		} catch (UnsupportedEncodingException uce) {
			throw new RuntimeException(uce);
		} finally {
			if (cachedJobname == null) {
				cachedJobname = "UNKNOWN";
			}
		}
	}

	// Initialize logger level from system property
	private static void initializeLoggingLevel() {
		try {
			// Set the jzos logging level from the jzos.logging system property,
			// one of level E, W, N, I, D, T.  Unknown letters default to info
			String logLevel = System.getProperty("jzos.logging"); 
			if (logLevel != null && logLevel.length() > 0) {
				int level = loggingLevels.indexOf(logLevel.toUpperCase().charAt(0));
				if (level == -1)
					level = LOG_INFO;
				setLoggingLevel(level);
			}
		} catch (UnsatisfiedLinkError usle) {
			usle.printStackTrace(System.err);
		} catch (Throwable t) {
			logDiagnostic(LOG_WARN, "Unexpected exception in ZUtil.initializeLoggingLevel: " + t);
		}
	}

	private static void initializeDefaultPlatformEncoding() {
		// Default, then changed to the codepage of the current locale if available
		defaultPlatformEncoding = "IBM-1047";
		String answer = "IBM-1047";
		try {
			answer = getCodePageCurrentLocale(); 
		} catch (Throwable t) {
			// Native call not available; keep the default
			return;
		}
		try {
			setDefaultPlatformEncoding(answer);
		} catch (UnsupportedEncodingException uce) {
			logDiagnostic(LOG_ERR, "initializeDefaultPlatformEncoding to " + answer + " failed: " + uce);
		}
	}
	
	private static void reportVersion() {
		String jarVersion = getJzosJarVersion();
		String dllVersion = getJzosDllVersion();
		if (jarVersion == null) {
			logDiagnostic(LOG_WARN, "Could not determine JZOS Jar version.");
		}
		if (dllVersion == null) {
			logDiagnostic(LOG_WARN, "Could not determine JZOS DLL version.");			
		}
		if (jarVersion == null || !jarVersion.equals(dllVersion)) {
			logDiagnostic(LOG_WARN,
					"jzos.jar build version '" + jarVersion + "' does not match libjzos DLL build version '" + dllVersion + "'");
		} else {
			logDiagnostic(LOG_DEBUG, "jzos.jar build version = " + jarVersion);
			logDiagnostic(LOG_DEBUG, "libjzos DLL build version = " + dllVersion);
		}
	}
	
	/*
	 * Load the jzos library matching the version of java
	 */
	private static void loadLibrary() {
		try {
			if (System.getProperty("java.version").startsWith("1.3")) {
				System.loadLibrary("jzos13");
			} else if (System.getProperty("java.version").startsWith("1.4")) {
				System.loadLibrary("jzos14");
			} else if (System.getProperty("java.version").startsWith("1.5")) {
				if ("64".equals(System.getProperty("com.ibm.vm.bitmode"))) {
					System.loadLibrary("jzos56");
				} else {
					System.loadLibrary("jzos50");
				}
			} else if (System.getProperty("java.version").startsWith("1.6")) {
				if ("64".equals(System.getProperty("com.ibm.vm.bitmode"))) {
					System.loadLibrary("jzos66");
				} else {
					System.loadLibrary("jzos60");
				}
			} else {
				// default to 7.0
				if ("64".equals(System.getProperty("com.ibm.vm.bitmode"))) {
					System.loadLibrary("jzos76");
				} else {
					System.loadLibrary("jzos70");
				}
			}
		} catch (Throwable t) {
			try {
				// The version-specific JZOS library was not loaded. As a backup, try the generic JZOS library
				System.loadLibrary("jzos");
			} catch (Throwable t1) {
				System.err.println(Messages.getString("ZUtil.ErrorLoadingNativeLibrary"));
				t1.printStackTrace(System.err);
			}
		}
	}

	/* This method does nothing.  Its purpose is to<br>
	 * trigger the static initialization of the ZUtil class
	 */
	public static void touch() {}

	public static String formatStackTrace( Throwable t ) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		t.printStackTrace( pw );
		pw.flush();
		return sw.toString();
	}

	static native void setObjectField(Object target, Object value, String fieldName, String typeName);

}
