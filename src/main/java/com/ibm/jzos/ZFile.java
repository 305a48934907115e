package com.ibm.jzos;

import com.ibm.os390.security.PlatformThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZFile implements ZFileConstants {

	private String name;
	private String options;
	private long hFileInfo;
	
	private static final long MAX_UNSIGNED_INT = 4294967295L;
	private static final boolean IS_64_BIT;
	private static final int LOCATE_LONG_LEN;

	private String ddname;
	private String pdsName;
	private String memberName;
	private Enqueue enqMember;
	private Enqueue enqDSN;

	static {
		ZUtil.touch();
		IS_64_BIT = ("64".equals(System.getProperty("com.ibm.vm.bitmode")));
		LOCATE_LONG_LEN = IS_64_BIT ? 8 : 4;
	}
	
	public static native String allocDummyDDName() throws RcException;

	/**
	 * Execute a BPXWDYN command, handling any errors and
	 * logging appropriately. 
	 * 
	 * @param cmd The BPXWDYN command to execute
	 * 
	 * @throws RcException If any error occurs
	 */
	public static void bpxwdyn(String cmd) throws RcException {
		try {
			basicBpxwdyn(cmd);
		} catch (RcException rce) {
			String errMsg;
			int rc = rce.getRc();
			if (rc == 20) {
				errMsg = Messages.getString("ZFile.BpxwdynParmlist");
			} else if ((rc <= -21) && (rc >= -9999)) {
				int keyerr = 0 - rc - 20;
				errMsg = Messages.getString("ZFile.BpxwdynKeyword") + " " + keyerr;
			} else if ((rc < -10000) && (rc > -10100)) {
				int msgerr = (0 - rc) % 100;
				errMsg = Messages.getString("ZFile.BpxwdynMsgproc") + msgerr;
			} else {
				int s99err = rc >>> 16;
				int s99info = rc & 0x0000FFFF;
				errMsg = Messages.getString("ZFile.BpxwdynS99Error")
						+ Integer.toHexString(s99err) + "/0x"
						+ Integer.toHexString(s99info);
			}
			ZUtil.logDiagnostic(ZUtil.LOG_DEBUG, errMsg + "; cmd=" + cmd);
			throw new RcException(errMsg, rc);
		}
	}

	/**
	 * @param ddname A native z/OS ddname
	 * @return True if the direct access DDNAME exists
	 */
	public static boolean ddExists(String ddname) throws ZFileException {
		// "DD:" is assumed...
		ddname = ddname.toUpperCase().trim();
		if (isDDFilename(ddname)) {
			ddname = ddname.substring(ddname.indexOf(':') + 1);
		}
		if (ddname.indexOf('(') > 0) {
			throw new IllegalArgumentException(
					Messages.getString("ZFile.PdsExistsNotSupported"));
		}
		return basicDDExists(ddname);
	}
	
	public static boolean dsExists(String filename) throws ZFileException {
		String fqdsn = getFullyQualifiedDSN(filename);
		String[] dsnAndMember = splitDsnAndMember(fqdsn);
		String dsnWithoutMember = dsnAndMember[0];
		String member = dsnAndMember[1];

		if (member != null) {
			char memfirst = member.charAt(0);
			if (memfirst == '+') {
				// A '+' relative generation does not exist yet
				return false;
			}
			else if ((memfirst == '0') || (memfirst == '-')) {
				// Relative generation: locate the dataset itself
				try {
					DatasetVolumeList dsvl = new DatasetVolumeList();
					locateDSN(filename, dsvl);
					return dsvl.getTotalVolumesCount() > 0;
				} catch (RcException rce) {
					return false;
				}
			}
			// A PDS with a member name: look for the member in its directory
			dsnWithoutMember = getSlashSlashQuotedDSN(dsnWithoutMember, true);
			
			PdsDirectory pdsDir = null;
			try {
				pdsDir = new PdsDirectory(dsnWithoutMember);
				PdsDirectory.Iterator iterator = (PdsDirectory.Iterator) pdsDir
						.iterator();
				return iterator.find(member) != null;
			} catch (ZFileException zfe) {
				if ((zfe.getErrno() == 129)
						|| (zfe.getErrno() == 49)) {
					return false;
				} else {
					throw zfe;
				}
			} catch (Exception rte) {
				throw new ZFileException(dsnWithoutMember, rte.getMessage(), -1);
			} finally {
				if (pdsDir != null) {
					try {
						pdsDir.close();
					} catch (IOException ignore) {
					}
				}
			}
		} else {
			// No member: the data set exists if the catalog locates it
			try {
				DatasetVolumeList dsvl = new DatasetVolumeList();
				locateDSN(filename, dsvl);
				return dsvl.getTotalVolumesCount() > 0;
			} catch (RcException rce) {
				return false;
			}

		} 
	} 

	/**
	 * Check for the existence of a dataset or direct access DDNAME.
	 * 
	 * @param filename The name of the dataset or DDNAME
	 * @return True if the DSN or DDNAME exists
	 */
	public static boolean exists(String filename) throws ZFileException {
		String upperFilename = filename.toUpperCase().trim();
		if (isDDFilename(upperFilename)
				&& (upperFilename.indexOf('(') < 0)) {
			return ddExists(upperFilename);
		} else if (filename.startsWith("//") && (!filename.startsWith("///"))) {
			return dsExists(filename);
		} else {
			throw new ZFileException(filename,
					Messages.getString("ZFile.InvalidFilename"), 0);
		}
	}
	
	public static String getFullyQualifiedDSN(String dsn) {
		return getFullyQualifiedDSN(dsn, false);
	}
	
	public static String getFullyQualifiedDSN(String dsn,
			boolean isFullyQualified) {
		if (dsn == null) {
			// get NPE for null dsn
			throw new NullPointerException(Messages.getString("ZFile.NullDatasetName"));
		}

		// Upper case the DSN
		dsn = dsn.toUpperCase().trim();

		// Remove leading // to get dsn
		if (dsn.startsWith("//")) {
			dsn = dsn.substring(2);
		}

		// Handle *DD: or DD: or &SYMBOLIC to prevent default prefix
		if (dsn.startsWith("*DD:")) {
			// Remove the leading * char
			dsn = dsn.substring(1);
		} else if (dsn.startsWith("DD:") || dsn.startsWith("&")) {
			; // leave unchanged
		} else {
			if (dsn.charAt(0) == '\'') {
				// remove the enclosing single quotes
				int len = dsn.length();
				if (dsn.charAt(len - 1) == '\'') {
					len--;
				}
				dsn = dsn.substring(1, len);
			} else if (!isFullyQualified) {
				// Add TSO prefix if not there
				String hlq = getDefaultHLQ();
				if ((hlq != null) && (hlq.length() > 0)) {
					dsn = hlq + "." + dsn;
				}
			}
		}
		return dsn;
	}

	public static String getSlashSlashQuotedDSN(String dsn) {
		return getSlashSlashQuotedDSN(dsn, false);
	}

	public static String getSlashSlashQuotedDSN(String dsn,
			boolean isFullyQualified) {
		String fqdsn = getFullyQualifiedDSN(dsn, isFullyQualified);
		if (fqdsn.startsWith("DD:") || fqdsn.startsWith("&")) {
			return "//" + fqdsn;
		} else {
			return "//'" + fqdsn + '\'';
		}
	}

	public static String getDefaultHLQ() {
		String tsoPrefix = ZUtil.getCurrentTsoPrefix();
		// Prefer the TSO prefix, else the user name
		if ((tsoPrefix != null) && (tsoPrefix.length() > 0)) {
			return tsoPrefix;
		} else {
			return PlatformThread.getUserName();
		}
	}

	public ZFile(String filename, String options) throws ZFileException {
		checkSecurityManager(filename, options);
		doZFileOpen(filename, options);
	}

	/**
	 * Open the dataset or file, optionally obtaining an ENQ first.
	 * 
	 * @param filename The name of the dataset or file
	 * @param options The open options
	 * @param flags 0 for no ENQ, 1 to allocate the DSN shared, or 3 to ENQ
	 * on the PDS member.
	 * 
	 * @throws ZFileException If any error occurs
	 */
	public ZFile(String filename, String options, int flags) throws ZFileException, RcException, EnqueueException {
		checkSecurityManager(filename, options);
		String fqdsn = getFullyQualifiedDSN(filename);
		if (flags != 0) {
			if (isDDFilename(filename)) {
				ZUtil.logDiagnostic(ZUtil.LOG_INFO,
						Messages.getString("ZFile.DDNameNotSupported") + " " + filename);
			} else if (flags == 1) {
				doAllocShr(fqdsn);
			} else if (flags == 3) {
				if (!isWriteMode(options)) {
					ZUtil.logDiagnostic(ZUtil.LOG_DEBUG,
							Messages.getString("ZFile.InvalidPdsEnqOption")
									+ " " + fqdsn);
					doAllocShr(fqdsn);
				} else {
					splitExistingPdsAndMember(fqdsn);

					if ((pdsName != null) && (memberName != null)) {
						try {
							doAllocShr(pdsName);
							doEnqMember();
							doEnqDSN();

						} catch (RcException rce) {
							try {
								doDeqAndUnalloc();
							} catch (Throwable ignore) {
								;
							}
							throw rce;
						}
					} else {
						ZUtil.logDiagnostic(ZUtil.LOG_INFO,
								Messages.getString("ZFile.InvalidPdsEnqOption")
										+ " " + fqdsn);

					}
				}
			} else {
				ZUtil.logDiagnostic(ZUtil.LOG_INFO,
						Messages.getString("ZFile.InvalidFlags") + " 0x"
								+ Integer.toHexString(flags));
			}
		}

		doZFileOpen(filename, options);
	}

	private void doZFileOpen(String filename, String options)
			throws ZFileException {
		this.name = filename;
		this.options = options;
		if (ddname != null) {
			filename = "//DD:" + ddname;
			if (memberName != null) {
				filename = filename + "(" + memberName + ")";
			}
		}

		try {
			hFileInfo = fopen(filename, options);
		} catch (ZFileException zfe) {
			try {
				doDeqAndUnalloc();
			} catch (RcException rce) {
				ZUtil.logDiagnostic(ZUtil.LOG_WARN,
						Messages.getString("ZFile.ErrorDeqAfterOpenFailure")
								+ " - " + rce.getMessage());
			}
			throw zfe;
		}
	}

	/**
	 * Create a ZFile instance to handle I/O for standard error. 
	 */
	private ZFile() throws ZFileException {
		// nothing here
	}

	static ZFile usingStderr() throws ZFileException {
		ZFile stderr = new ZFile();
		stderr.name = "stderr";
		stderr.options = "w";
		stderr.hFileInfo = stderr.openStderr();
		return stderr;
	}

	/**
	 * @return dataset block size
	 */
	public int getBlksize() throws ZFileException {
		return getBlksize(getHFileInfo());
	}

	/**
	 * @return N of bytes in file
	 */
	public long getByteCount() throws ZFileException {
		return getByteCount(getHFileInfo());
	}

	/**
	 * @return DSORG attribute of the file
	 */
	public int getDsorg() throws ZFileException {
		return getDsorg(getHFileInfo());
	}

	/**
	 * @return current position in the file
	 */
	public byte[] getPos() throws ZFileException {
		return fgetpos(getHFileInfo());
	}

	/**
	 * Get the actual file name used when opening the file.
	 * 
	 * @return actual file name
	 */ 

	public String getActualFilename() throws ZFileException {
		return getActualFilename(getHFileInfo());
	}

	/**
	 * @return filename used to open file
	 */
	public String getFilename() {
		return name;
	}

	/**
	 * @return open options used to open the file
	 */
	public String getOptions() {
		return options;
	}

	/**
	 * @return C runtime open mode flags
	 */
	public int getOpenMode() throws ZFileException {
		return getOpenMode(getHFileInfo());
	}

	/**
	 * @return ZFile internal mode flags
	 */
	public int getModeFlags() throws ZFileException {
		return getModeFlags(getHFileInfo());
	}
	
	/**
	 * Return the UNIT value for the open file. 
	 * 
	 * @return The unit value
	 * 
	 * @throws ZFileException If any error occurs.
	 */
	public int getDevice() throws ZFileException {
		return getDevice(getHFileInfo());
	}

	public InputStream getInputStream() {
		if ((getOptions() != null) && (getOptions().startsWith("r"))) {
			return new InputStream() {
				public void close() throws IOException {
					ZFile.this.close();
				}
				public int read() throws IOException {
					byte[] buf = new byte[1];
					int nRead = ZFile.this.read(buf);
					if (nRead < 0) {
						return nRead;
					} else {
						return (buf[0] & 255);
					}
				}
				public int read(byte[] buf, int off, int len) throws IOException {
					return ZFile.this.read(buf, off, len);
				}
				public int read(byte[] buf) throws IOException {
					return ZFile.this.read(buf);
				}
			};
		} else {
			throw new IllegalStateException(
					"File was not opened in read mode");
		}
	}
	
	/**
	 * @return dataset record length
	 */
	public int getLrecl() throws ZFileException {
		return getLrecl(getHFileInfo());
	}

	public OutputStream getOutputStream() {
		if (isWriteMode(getOptions())) {
			return new OutputStream() {
				public void close() throws IOException {
					ZFile.this.close();
				}
				public void flush() throws IOException {
					ZFile.this.flush();
				}
				public void write(int b) throws IOException {
					byte [] buf = new byte[1];
					buf[0] = (byte) b;
					ZFile.this.write(buf);
				}
				public void write(byte [] b, int off, int len) throws IOException {
					ZFile.this.write(b, off, len);
				}
				public void write(byte [] b) throws IOException {
					ZFile.this.write(b);
				}
			};
		} else {
			throw new IllegalStateException(
					"File was not opened in write mode");
		}
	}

	/**
	 * @return dataset record format string (FB, V, VB, ...)
	 */
	public String getRecfm() throws ZFileException {
		int recfm = getRecfmBits();
		StringBuffer sb = new StringBuffer(4);

		// Add basic file format from the first nybble
		if ((recfm & 0x01) != 0) {
			sb.append("F");
		} else if ((recfm & 0x02) != 0) {
			sb.append("V");
		} else if ((recfm & 0x04) != 0) {
			sb.append("U");
		} else {
			return "";
		}

		// Append the attributes
		if ((recfm & 0x08) != 0) {
			sb.append("B");
		}
		if ((recfm & 0x10) != 0) {
			sb.append("S");
		}
		if ((recfm & 0x20) != 0) {
			sb.append("M");
		}
		if ((recfm & 0x40) != 0) {
			sb.append("A");
		}
		return sb.toString();
	}

	/**
	 * @return dataset record format as nybbles. 
	 * Use getRecfm() for the string representation (FB, V, VB, ...)
	 *  
	 */
	public int getRecfmBits() throws ZFileException {
		return getRecfm(getHFileInfo());
	}

	/**
	 * @return Record count for file
	 */
	public long getRecordCount() throws ZFileException {
		return getRecordCount(getHFileInfo());
	}
	
	/**
	 * @return VSAM key length for VSAM file
	 * @throws ZFileException
	 */
	public int getVsamKeyLength() throws ZFileException {
	  return getVsamKeyLength(getHFileInfo());
	}
	/**
	 * @return VSAM file types
	 * @throws ZFileException
	 */
	public int getVsamType() throws ZFileException {
	  return getVsamType(getHFileInfo());
	}
	/**
	 * @return VSAM relative byte addressable offset
	 * @throws ZFileException
	 */
	public long getVsamRBA() throws ZFileException {
	  return getVsamRBA(getHFileInfo());
	}

	/**
	 * Close the file. ZOS resources associated with the file are freed.
	 * 
	 * @throws ZFileException, RcException
	 */
	public synchronized void close() throws ZFileException, RcException {
		try {
			if (hFileInfo != 0) {
				fclose(getHFileInfo());
			}
			doDeqAndUnalloc();
		} catch (ZFileException zfe) {
			try {
				doDeqAndUnalloc();
			} catch (RcException rce) {
				ZUtil.logDiagnostic(ZUtil.LOG_WARN,
						Messages.getString("ZFile.ErrorDeqAfterCloseFailure")
								+ " - " + rce.getMessage());
			}
			throw zfe;
		} finally {
			hFileInfo = 0;
		}
	}
 
	public synchronized void doDeqAndUnalloc() throws RcException {
		// use finally to ensure the DD is unallocated

		try {
			RcException rc1 = null;
			RcException rc2 = null;
			
			try {
				doReleaseEnqDSN();
			} catch (RcException rce) {
				rc1 = rce;
			}

			try {
				doReleaseEnqMem();
			} catch (RcException rce) {
				rc2 = rce;
			}
			
			if (rc1 != null) {
				throw rc1;
			} else if (rc2 != null) {
				throw rc2;
			}
		} finally {
			doUnallocShr();
		}
	}

	private void doReleaseEnqMem() throws RcException {
		if (enqMember != null) {
			try {
				enqMember.release();
				ZUtil
						.logDiagnostic(ZUtil.LOG_TRACE,
								"ZFile: Released ENQ (MEMBER) on \""
										+ enqMember.getRName() + "\"");
			} finally {
				enqMember = null;
			}
		}
	}

	private void doReleaseEnqDSN() throws RcException {
		if (enqDSN != null) {
			try {
				enqDSN.release();
				ZUtil.logDiagnostic(ZUtil.LOG_TRACE,
						"ZFile: Released ENQ (PDS DSN) on \""
								+ enqDSN.getRName() + "\"");
			} finally {
				enqDSN = null;
			}
		}
	}

	/**
	 * Flush the file
	 */
	public void flush() throws ZFileException {
		fflush(getHFileInfo());
	}

	/**
	 * Locate an absolute or relative RBA or Record Number in a VSAM dataset.
	 * 
	 * @param recordNumberOrRBA The relative byte address of the record as a
	 *            long or the record sequence number to locate.
	 * @param options The locate options.
	 * @throws ZFileException If any ZFile error occurs.
	 */
	public boolean locate(long recordNumberOrRBA, int options)
			throws ZFileException {
		if ((recordNumberOrRBA < 0) || (recordNumberOrRBA > MAX_UNSIGNED_INT)) {
			throw new IllegalArgumentException(
					Messages.getString("ZFile.InvalidUnsignedInt"));
		}
		byte[] bytes = new byte[LOCATE_LONG_LEN];
		ByteUtil.putLong(recordNumberOrRBA, bytes, 0, LOCATE_LONG_LEN);
		return locate(bytes, 0, LOCATE_LONG_LEN, options);
	}

	public boolean locate(byte[] key, int options) throws ZFileException {
		return flocate(getHFileInfo(), key, 0, key.length, options);
	}

	public boolean locate(byte[] key, int offset, int length, int options)
			throws ZFileException {
		return flocate(getHFileInfo(), key, offset, length, options);
	}

	public static String[] locateDSN(String dsn) throws RcException {
		DatasetVolumeList dsvl = new DatasetVolumeList();
		locateDSN(dsn, dsvl);
		return dsvl.getVolumes();
	}

	/** Query parameters of the specified dataset.
	 *
	 * @param dsn The dataset to query.
	 * @param dsvl A DatasetVolumeList instance containing the response.
	 * @throws RcException If any error occurs.
	 */
	public static void locateDSN(String dsn, DatasetVolumeList dsvl)
			throws RcException {
		String fqdsn = getFullyQualifiedDSN(dsn);
		basicLocateDSN(fqdsn, dsvl.getBytes());
	}
	
	private static native void basicLocateDSN(String dsn, byte[] bytes);
	
	/**
	 * Create a FIFO file (named pipe).
	 * 
	 * @param path The fully qualified path name of the named pipe file
	 * @param mode The mode flags (e.g. 0644)
	 * @throws ZFileException
	 */
	public static void makeFifo(String path, int mode) throws ZFileException {
		// Verify permission to create the file
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkWrite(path);
		}
		basicMakeFifo(path, mode);
	}
	
	private static native void basicMakeFifo(String path, int mode) throws ZFileException;
	
	/**
	 * Obtain the Format-1 DSCB for a dataset.
	 * 
	 * @param dsn
	 *            The name of the dataset
	 * @param volumeSerial
	 *            The volser containing the dataset
	 * @return a copy of the Format-1 DSCB if found, otherwise null
	 * 
	 * @throws RcException
	 *             If any other error occurs
	 */
	public static Format1DSCB obtainDSN(String dsn, String volumeSerial)
			throws RcException {
		DSCB[] dscbs = readDSCBChain(dsn, volumeSerial);
		if ((dscbs.length == 0) || !(dscbs[0] instanceof Format1DSCB)) {
			return null;
		} else {
			return (Format1DSCB) dscbs[0];
		}
	}
	
	public static DSCB[] readDSCBChain(String dsn, String volser)
			throws RcException {
		final int DSCB_LEN = 140;
		
		String fqdsn = getFullyQualifiedDSN(dsn);
		byte[] dscb_buffer = basicObtainDSN(fqdsn, volser.toUpperCase());

		if ((dscb_buffer != null) && (dscb_buffer.length == 0)) {
			return new DSCB[0];
		} else if ((dscb_buffer == null) || (dscb_buffer.length < DSCB_LEN)) {
			throw new IllegalStateException(
					Messages.getString("ZFile.BadDscbBufferLength"));
		}

		int numDscbs = dscb_buffer.length / DSCB_LEN;
		DSCB[] dscbs = new DSCB[numDscbs];

		for (int i = 0; i < numDscbs; i++) {
			byte[] bytes = new byte[DSCB_LEN];
			System.arraycopy(dscb_buffer, DSCB_LEN * i, bytes, 0, DSCB_LEN);

			Format1DSCB f1Dscb = new Format1DSCB(bytes);
			if (f1Dscb.getDS1FMTID().equals("1")) {
				dscbs[i] = f1Dscb;
			} else {
				Format3DSCB f3Dscb = new Format3DSCB(bytes);
				if (f3Dscb.getDS3KEYID() == 0x03030303) {
					dscbs[i] = f3Dscb;
				} else {
					Format8DSCB f8Dscb = new Format8DSCB(bytes);
					if (f8Dscb.getDS1FMTID().equals("8")) {
						dscbs[i] = f8Dscb;
					} else {
						Format9DSCB f9Dscb = new Format9DSCB(bytes);
						if (f9Dscb.getDS9KEYID() == 0x09) {
							dscbs[i] = f9Dscb;
						} else {
							throw new IllegalStateException(
									Messages
											.getString("ZFile.UnrecognizedDscb"));
						}
					}
				}
			}
		}

		return dscbs;
	}
	
	/**
	 * Read the JFCB information for a DDNAME.
	 * 
	 * @param ddname
	 *            The DDNAME to read
	 * @return The JFCB for the DDNAME
	 * @throws ZFileException
	 *             If any error occurs
	 */
	public static JFCB readJFCB(String ddname) throws ZFileException {
		return Bsam.readJFCB(ddname);
	}

	private static native byte[] basicObtainDSN(String dsn, String volser);

	/**
	 * Read data into the specified buffers.
	 * 
	 * @param buffer The buffer that receives the bytes that are read.
	 * @return The number of bytes that were read.
	 */
	public int read(byte[] buffer) throws ZFileException {
		return fread(getHFileInfo(), buffer, 0, buffer.length);
	}

	/**
	 * Read data into a buffer at the specified offset.
	 * 
	 * @param buffer The buffer into which the data is read.
	 * @param offset The start offset of the data.
	 * @param length The maximum number of bytes to read.
	 * @return The number of bytes that were read.
	 */
	public int read(byte[] buffer, int offset, int length)
			throws ZFileException {
		return fread(getHFileInfo(), buffer, offset, length);
	}

	/**
	 * Read data into the specified buffers but do not invoke the underlying fread() function.
	 * 
	 * @param buffer The buffer that receives the bytes that are read.
	 * @return The number of bytes that were read.
	 */
	protected int readNop(byte[] buffer) throws ZFileException {
		return freadNop(getHFileInfo(), buffer, 0, buffer.length);
	}
	
	/**
	 * Pretend to read data into the specified buffer without invoking JNI.
	 * 
	 * @param buffer The buffer that receives the bytes that are read.
	 * @return The length of the buffer.
	 */
	protected int readNoJni(byte[] buffer) throws ZFileException {
		return buffer.length;
	}

	/**
	 * Reopen the file
	 * 
	 * @param options File mode options
	 */
	public void reopen(String options) throws ZFileException {
		freopen(getHFileInfo(), options);
		this.options = options;
	}

	/**
	 * Delete an MVS dataset
	 * 
	 * @param fileName The name of the file
	 */
	public static void remove(String fileName) throws ZFileException {
		checkSecurityManager(fileName, "d");
		fremove(fileName);
	}

	/**
	 * Rename an MVS dataset.
	 * 
	 * @param oldName Original dataset name
	 * @param newName New dataset name
	 */
	public static void rename(String oldName, String newName)
			throws ZFileException {
		checkSecurityManager(oldName, "d");
		checkSecurityManager(newName, "w");
		frename(oldName, newName);
	}

	/**
	 * Set the position of the underlying file to the beginning of the file.
	 */
	public void rewind() throws ZFileException {
		rewind(getHFileInfo());
	}

	/**
	 * Set the file pointer to a specific location
	 * 
	 * @param offset The byte number to seek to
	 * @param origin The origin to seek from (SEEK_SET, SEEK_CUR, SEEK_END)
	 */
	public void seek(long offset, int origin) throws ZFileException {
		fseeko(getHFileInfo(), offset, origin);
	}

	public void setPos(byte[] position) throws ZFileException {
		fsetpos(getHFileInfo(), position);
	}

	/**
	 * @return The file pointer
	 */
	public long tell() throws ZFileException {
		return ftello(getHFileInfo());
	}

	public int update(byte[] buffer) throws ZFileException {
		return fupdate(getHFileInfo(), buffer, 0, buffer.length);
	}

	public int update(byte[] buffer, int offset, int length)
			throws ZFileException {
		return fupdate(getHFileInfo(), buffer, offset, length);
	}

	public void delrec() throws ZFileException {
		fdelrec(getHFileInfo());
	}

	/**
	 * Write the specified buffer to this file.
	 * 
	 * @param buffer The data to write.
	 */
	public void write(byte[] buffer) throws ZFileException {
		fwrite(getHFileInfo(), buffer, 0, buffer.length);
	}

	/**
	 * Write a subset of bytes from the buffer to this file.
	 * 
	 * @param buffer The buffer holding the data to write.
	 * @param offset The offset in the buffer to start from.
	 * @param length The number of bytes to write.
	 */
	public void write(byte[] buffer, int offset, int length) throws ZFileException {
		fwrite(getHFileInfo(), buffer, offset, length);
	}

	/**
	 * Write a subset of bytes from the buffer without invoking the underlying fwrite() function.
	 * 
	 * @param buffer The buffer holding the data to write.
	 * @param offset The offset in the buffer to start from.
	 * @param length The number of bytes to write.
	 */
	protected void writeNop(byte[] buffer, int offset, int length) throws ZFileException {
		fwriteNop(getHFileInfo(), buffer, offset, length);
	}

	/**
	 * Pretend to write a subset of bytes from the buffer, without invoking JNI.
	 * 
	 * @param buffer The buffer holding the data to write.
	 * @param offset The offset in the buffer to start from.
	 * @param length The number of bytes to write.
	 */
	protected void writeNoJni(byte[] buffer, int offset, int length) throws ZFileException {
		;
	}

	private long getHFileInfo() throws IllegalStateException {
		if (hFileInfo == 0) {
			throw new IllegalStateException(Messages
					.getString("ZFile.NoNativeFileInfo"));
		}
		return hFileInfo;
	}

	static void checkSecurityManager(String filename, String options)
			throws ZFileException {
		if (System.getSecurityManager() == null)
			return;
		if (filename.startsWith("//") && (!filename.startsWith("///"))) {
			String dsn = getFullyQualifiedDSN(filename);
			StringBuffer securityName = new StringBuffer("/DATASET/");
			for (int i = 0; i < dsn.length(); i++) {
				char c = dsn.charAt(i);
				switch (c) {
				case '.':
				case '(':
					securityName.append('/');
					break;
				case ')':
					break;
				default:
					securityName.append(c);
				}
			}
			if (options.startsWith("r")) {
				System.getSecurityManager()
						.checkRead(securityName.toString());
			} else if (options.startsWith("d")) {
				System.getSecurityManager().checkDelete(
						securityName.toString());
			} else {
				System.getSecurityManager().checkWrite(
						securityName.toString());

			}

		} else {
			throw new ZFileException(filename, Messages.getString("ZFile.InvalidFilename"), 99);
		}
	}

	private static boolean isDDFilename(String filename) {
		String upperFilename = filename.toUpperCase();
		return ((upperFilename.startsWith("//DD:"))
				|| (upperFilename.startsWith("DD:"))
				|| (upperFilename.startsWith("//*DD:")) || upperFilename
				.startsWith("*DD:"));
	}

	private boolean isWriteMode(String options) {
		int comma = options.indexOf(',');
		String op;
		if (comma == -1) {
			op = options;
		} else {
			op = options.substring(0, comma);
		}
		return (op.startsWith("a") || op.startsWith("w") || (op
				.startsWith("r") && (op.indexOf('+') > 0)));
	}

	private boolean doEnqMember() throws RcException {
		StringBuffer rnameMem = new StringBuffer();
		rnameMem.append(pdsName);
		while (rnameMem.length() < 44) {
			rnameMem.append(' ');
		}
		rnameMem.append(memberName);
		while (rnameMem.length() < 52) {
			rnameMem.append(' ');
		}

		enqMember = new Enqueue("SPFEDIT", rnameMem.toString());
		enqMember.setScope(Enqueue.ISGENQ_SCOPE_SYSTEMS);
		enqMember.setControl(Enqueue.ISGENQ_CONTROL_EXCLUSIVE);
		enqMember.setContentionActFail();
		try {
			enqMember.obtain();
			ZUtil.logDiagnostic(ZUtil.LOG_TRACE, "ZFile: Obtained ENQ on SPFEDIT/\""
					+ rnameMem + "\"");
		} catch (RcException rce) {
			if (rce.getRc() == Enqueue.ISGENQ_RSN_UNPROTECTEDQNAME) {
				// tolerated; continue without failing
			} else {
				if (rce.getRc() == Enqueue.ISGENQ_RSN_QNAMEINUSE) {
					ZUtil.logDiagnostic(ZUtil.LOG_INFO,
							Messages.getString("ZFile.PDSMemberInUse") + " "
									+ pdsName + "(" + memberName + ")");
				}

				enqMember = null;
				throw rce;
			}
		}
		return true;
	}

	private void doEnqDSN() throws RcException {
		StringBuffer rnameDSN = new StringBuffer();
		rnameDSN.append(pdsName);
		while (rnameDSN.length() < 44) {
			rnameDSN.append(' ');
		}

		enqDSN = new Enqueue("SPFEDIT", rnameDSN.toString());
		enqDSN.setScope(Enqueue.ISGENQ_SCOPE_SYSTEMS);
		enqDSN.setControl(Enqueue.ISGENQ_CONTROL_EXCLUSIVE);
		enqDSN.setContentionActWait();
		try {
			enqDSN.obtain();
			ZUtil.logDiagnostic(ZUtil.LOG_TRACE, "ZFile: Obtained ENQ on SPFEDIT/\""
					+ rnameDSN + "\"");
		} catch (RcException rce) {
			if (rce.getRc() == Enqueue.ISGENQ_RSN_UNPROTECTEDQNAME) {
				// tolerated; continue without failing
				ZUtil.logDiagnostic(ZUtil.LOG_TRACE,
						"ZFile: Enqueue.ISGENQ_RSN_UNPROTECTEDQNAME");
			} else {
				if (rce.getRc() == Enqueue.ISGENQ_RSN_QNAMEINUSE) {
					ZUtil.logDiagnostic(ZUtil.LOG_INFO,
							Messages.getString("ZFile.PDSInUse") + " "
									+ pdsName);
				}

				enqDSN = null;
				throw rce;
			}
		}
	}

	private synchronized void doAllocShr(String fqdsn) throws RcException {
		ddname = allocDummyDDName();
		try {
			bpxwdyn("alloc fi(" + ddname + ") da(" + fqdsn + ") reuse shr msg(2)");
			ZUtil.logDiagnostic(ZUtil.LOG_TRACE, "ZFile: Allocated " + fqdsn + " to DD:"
					+ ddname + " DISP=SHR");
		} catch (RcException rce) {
			doUnallocShr();
			throw rce;
		}
	}

	private synchronized void doUnallocShr() {
		if (ddname != null) {
			try {
				bpxwdyn("free fi(" + ddname + ") msg(2)");
				ZUtil.logDiagnostic(ZUtil.LOG_TRACE, "ZFile: Freed DD:" + ddname);
			} catch (RcException rce) {
				// allow the rce error message to be written to the trace file
				ZUtil.logDiagnostic(ZUtil.LOG_WARN, "ZFile: Error freeing DD:"
						+ ddname + " - " + rce.getMessage());
			} finally {
				ddname = null;
			}
		}
	}

	static String[] splitDsnAndMember(String fqdsn) throws ZFileException {
		String[] answer = new String[2];
		int ilp = fqdsn.indexOf('(');
		int irp = fqdsn.indexOf(')');
		if (ilp > 0) {
			if ((irp > ilp + 1) && (irp <= ilp + 9)) {
				// Assume PDS name(Member) combination
				answer[0] = fqdsn.substring(0, ilp);
				answer[1] = fqdsn.substring(ilp + 1, irp);
			} else {
				throw new ZFileException(fqdsn, Messages
						.getString("ZFile.InvalidFilename"),
						121);
			}
		} else {
			answer[0] = fqdsn;
		}
		return answer;
	}

	private void splitExistingPdsAndMember(String fqdsn)
			throws ZFileException {
		String[] dsnAndMember = splitDsnAndMember(fqdsn);
		memberName = dsnAndMember[1];
		if (memberName != null) {
			char memFirst = memberName.charAt(0);
			if (memFirst == '+' || (memFirst == '-') || (memFirst == '0')) {
				memberName = null;  // Valid member names cannot start with +, - or 0
				ZUtil.logDiagnostic(ZUtil.LOG_INFO, Messages.getString("ZFile.NotAPDSMember")
						+ fqdsn);
			} else {
				// verify the dataset exists
				try {
					DatasetVolumeList dsvl = new DatasetVolumeList();
					locateDSN("//'" + dsnAndMember[0] + "'", dsvl);
					pdsName = dsvl.getReturnedDSN();
				} catch (RcException rce) {
					memberName = null;
					// ignore - leave member as null
					ZUtil.logDiagnostic(ZUtil.LOG_INFO, Messages.getString("ZFile.PDSNotExist")
							+ dsnAndMember[0]);
				}
			}
		}
	}

	private static native boolean basicDDExists(String ddname) 
			throws ZFileException;
	private static native void basicBpxwdyn(String cmd) throws RcException;
	private static native void fremove(String fileName) throws ZFileException;
	private static native void frename(String oldName, String newName)
			throws ZFileException;

	// the native methods
	private native void fclose(long hFile) throws ZFileException;
	private native void fflush(long hFile) throws ZFileException;
	private native byte[] fgetpos(long hFile) throws ZFileException;
	private native boolean flocate(long hFile, byte [] key, int offset, int length, int options) throws ZFileException;
	private native long fopen(String filename, String options) throws ZFileException;
	private native int fread(long hFile, byte[] buffer, int offset, int length) throws ZFileException;
	private native int freadNop(long hFile, byte[] buffer, int offset, int length) throws ZFileException;
	private native void freopen(long hFile, String options) throws ZFileException;
	private native void rewind(long hFile) throws ZFileException;
	private native void fseeko(long hFile, long offset, int origin) throws ZFileException;
	private native void fsetpos(long hFile, byte[] pos) throws ZFileException;
	private native long ftello(long hFile) throws ZFileException;
	private native int fupdate(long hFile, byte[] buffer, int offset, int length) throws ZFileException;
	private native void fdelrec(long hFile) throws ZFileException;
	private native void fwrite(long hFile, byte[] buffer, int offset, int length) throws ZFileException;
	private native void fwriteNop(long hFile, byte[] buffer, int offset, int length) throws ZFileException;
	private native String getActualFilename(long hFile) throws ZFileException;
	private native int getBlksize(long hFile) throws ZFileException;
	private native long getByteCount(long hFile) throws ZFileException;
	private native int getDsorg(long hFile) throws ZFileException;
	private native int getLrecl(long hFile) throws ZFileException;
	private native int getDevice(long hFile) throws ZFileException;
	private native int getOpenMode(long hFile) throws ZFileException;
	private native int getModeFlags(long hFile) throws ZFileException;
	private native int getRecfm(long hFile) throws ZFileException;
	private native long getRecordCount(long hFile) throws ZFileException;
	private native int getVsamType(long hFile) throws ZFileException;
	private native int getVsamKeyLength(long hFile) throws ZFileException;
	private native long getVsamRBA(long hFile) throws ZFileException;
	private native long openStderr() throws ZFileException;
	
}
