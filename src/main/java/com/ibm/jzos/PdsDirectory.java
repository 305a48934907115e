package com.ibm.jzos;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

/**
 * The member directory of a PDS, read through ZFile as 256-byte directory blocks. Each block
 * starts with the count of its bytes in use; each entry holds a member name (8 bytes), its TTR
 * (3 bytes), a flag byte (alias bit 0x80, count of user data halfwords in the low 5 bits) and
 * the user data. A name of eight 0xFF bytes ends the directory.
 */
public class PdsDirectory {

	private static final int BLOCK_LEN = 256;

	private ZFile zFile;

	/**
	 * Opens the directory of a PDS
	 * @param dsn the PDS, as //'HLQ.PDS'
	 */
	public PdsDirectory(String dsn) throws ZFileException {
		zFile = new ZFile(dsn, "rb,type=record,recfm=u");
	}

	/**
	 * @return an iterator over the members, as MemberInfo
	 */
	public java.util.Iterator<MemberInfo> iterator() {
		return new Iterator();
	}

	public void close() throws IOException {
		if (zFile != null) {
			try {
				zFile.close();
			} finally {
				zFile = null;
			}
		}
	}

	/**
	 * A directory entry
	 */
	public static class MemberInfo {
		private final String name;

		MemberInfo(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Reads the directory blocks one at a time
	 */
	public class Iterator implements java.util.Iterator<MemberInfo> {
		private final byte[] block = new byte[BLOCK_LEN];
		private int pos;
		private int used;
		private boolean atEnd;
		private MemberInfo next;

		public boolean hasNext() {
			if (next == null && !atEnd) {
				try {
					next = readEntry();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			return next != null;
		}

		public MemberInfo next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			MemberInfo info = next;
			next = null;
			return info;
		}

		/**
		 * @return the entry of the member, or null if the PDS has no such member
		 */
		public MemberInfo find(String memberName) {
			while (hasNext()) {
				MemberInfo info = next();
				if (info.getName().equals(memberName)) {
					return info;
				}
			}
			return null;
		}

		private MemberInfo readEntry() throws IOException {
			while (pos >= used) {
				if (zFile.read(block) < BLOCK_LEN) {
					atEnd = true;
					return null;
				}
				used = ByteUtil.bytesAsInt(block, 0, 2);
				pos = 2;
			}
			if ((block[pos] & 0xFF) == 0xFF) {
				atEnd = true;
				return null;
			}
			String name = ebcdic(block, pos, 8).trim();
			// skip the TTR, the flag byte and the user data halfwords
			pos += 12 + (block[pos + 11] & 0x1F) * 2;
			return new MemberInfo(name);
		}
	}

	private static String ebcdic(byte[] bytes, int offset, int len) throws UnsupportedEncodingException {
		return new String(bytes, offset, len, "IBM-1047");
	}
}
