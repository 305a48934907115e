/*
 * Drives JesVsam against clusters that VsamTest.define creates and that are reached by DD name. It
 * checks buffered writes, reads in record, text and binary modes, repositioning by RBA and by
 * record count, and the JesVsamException raised for refused requests. Each cluster's data file
 * under ZOS_STUB_ROOT is measured to see when buffered bytes reach it, and ZFile reads back what
 * was stored.
 */
package com.ibm.jzos;

import static com.ibm.jzos.VsamTest.bytes;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class JesVsamTest {

	/* Defines a cluster and allocates it to the DD */
	private static File cluster(String dsn, String attrs, String dd) throws Exception {
		// Binds DD_<dd> to the data set name so that opening JesVsam by that DD name finds the
		// cluster; the returned File is only used for its length.
		VsamTest.define(dsn, attrs);
		ZUtil.setEnv("DD_" + dd, dsn);
		return new File(System.getenv("ZOS_STUB_ROOT"), dsn);
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so byte offsets and lengths carry over unchanged.
	 */
	private static String text(byte[] b, int off, int len) {
		return new String(b, off, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void writesBufferedFixedAndVariableRecords() throws Exception {
		File data = cluster("JVTEST.ESDS.WRITE", "vsam=ESDS lrecl=8", "JVWRITE");
		JesVsam w = new JesVsam("JVWRITE", true);
		assertEquals(8, w.getLrecl());
		w.write(bytes("AB"));
		assertEquals(0, data.length());   // buffered
		w.flush();
		// The 8-byte fixed record takes 12 bytes of data: the record plus 4 more.
		assertEquals(12, data.length());
		w.write(bytes("CDEFGHIJ"));
		assertThrows(JesVsamException.class, () -> w.write(bytes("123456789")));
		// close returns, as 8 bytes, the RBA of the last record written, CDEFGHIJ at 12; a second
		// close gives the same value rather than failing.
		assertArrayEquals(ByteUtil.longAsBytes(12), w.close());
		assertArrayEquals(ByteUtil.longAsBytes(12), w.close());
		assertThrows(JesVsamException.class, () -> w.write(bytes("X")));

		JesVsam v = new JesVsam("JVWRITE", true, false, 16);
		// Here each record takes its length plus 4: abc takes 7 and defgh 9, together exactly 16,
		// yet both stay buffered until the next write.
		v.write(bytes("abc"));
		v.write(bytes("defgh"));
		assertEquals(24, data.length());
		v.write(bytes("ij"));   // does not fit: the full buffer goes first
		assertEquals(40, data.length());
		// 24 + 16 = 40 after the full buffer went out; ij (2 + 4 bytes) is still held, and point
		// writes it before moving, giving 46 with ij at RBA 40.
		v.point(0);
		assertEquals(46, data.length());
		assertEquals(40, v.getRbar());
		v.close();

		ZFile in = new ZFile("//'JVTEST.ESDS.WRITE'", "rb,type=record");
		byte[] rec = new byte[8];
		assertEquals(8, in.read(rec));
		assertEquals("AB", text(rec, 0, 2));
		assertEquals(0x40404040, ByteUtil.bytesAsInt(rec, 4, 4));
		in.close();
	}

	@Test
	public void readsRecordsInEachModeAndRepositions() throws Exception {
		cluster("JVTEST.ESDS.READ", "vsam=ESDS lrecl=10", "JVREAD");
		JesVsam w = new JesVsam("JVREAD", true, false, 100);
		for (String r : new String[] { "one", "two", "three" }) {
			w.write(bytes(r));
		}
		w.close();

		JesVsam r = new JesVsam("JVREAD", false);
		byte[] buf = new byte[100];
		// The result packs the record count in the high 32 bits and the byte count in the low: two
		// records, each a 4-byte length then 3 bytes, make 14.
		assertEquals(2L << 32 | 14, r.readBuffer(buf, JesVsam.MODE_RECORD, 2));
		assertEquals(3, ByteUtil.bytesAsInt(buf, 0, 4));
		assertEquals("one", text(buf, 4, 3));
		// RBAs follow that framing: one at 0, two at 7, three at 14; getRbar gives the RBA of the
		// last record read.
		assertEquals(7, r.getRbar());
		// Text mode ends the record with a newline instead of a length prefix, so three takes 6
		// bytes.
		assertEquals(1L << 32 | 6, r.readBuffer(buf, JesVsam.MODE_TEXT, 5));
		assertEquals("three\n", text(buf, 0, 6));
		assertEquals(14, r.getRbar());
		assertEquals(-1, r.readBuffer(buf, JesVsam.MODE_BINARY));
		r.point(7);
		assertEquals(8, r.readBuffer(buf, JesVsam.MODE_BINARY));
		assertEquals("twothree", text(buf, 0, 8));
		// From end of data, moving back two records lands on two; the count moved is returned.
		assertEquals(-2, r.advance(-2, 100));
		assertEquals(1L << 32 | 3, r.readBuffer(buf, JesVsam.MODE_BINARY, 1));
		assertEquals("two", text(buf, 0, 3));
		assertThrows(JesVsamException.class, () -> r.point(3));   // not a record's RBA
		assertThrows(JesVsamException.class, () -> r.readBuffer(new byte[2], JesVsam.MODE_BINARY));
		// After these refusals the reader reports itself closed.
		assertFalse(r.isOpen());
	}

	@Test
	public void aDefinedClusterIsAllocatedWithBpxwdyn() throws Exception {
		String name = VsamTest.define("JVTEST.KSDS.ALLOC", "vsam=KSDS lrecl=2 keyoff=0 keylen=2");
		assertTrue(ZFile.exists(name));
		ZFile.bpxwdyn("alloc fi(JVALLOC) da(JVTEST.KSDS.ALLOC) shr msg(2)");
		JesVsam w = new JesVsam("JVALLOC", true);
		w.write(bytes("B2"));
		w.write(bytes("A1"));
		w.close();
		JesVsam r = new JesVsam("JVALLOC", false);
		byte[] buf = new byte[20];
		// Records written as B2 then A1 come back in key order.
		assertEquals(4, r.readBuffer(buf, JesVsam.MODE_BINARY));
		assertEquals("A1B2", text(buf, 0, 4));
		r.close();
	}

	@Test
	public void refusedRequestsRaiseJesVsamException() throws Exception {
		JesVsamException e = assertThrows(JesVsamException.class, () -> new JesVsam("JVNODD", false));
		// Opening reports function 1; the refused flush below reports 3.
		assertEquals(1, e.getFunction());
		new ZFile("//'JVTEST.NOTVSAM'", "wb").close();
		ZUtil.setEnv("DD_JVSEQ", "JVTEST.NOTVSAM");
		assertThrows(JesVsamException.class, () -> new JesVsam("JVSEQ", false));

		File data = cluster("JVTEST.ESDS.REFUSE", "vsam=ESDS lrecl=8", "JVREFUSE");
		JesVsam w = new JesVsam("JVREFUSE", true, false, 100);
		w.write(bytes("ok"));
		// Raising the LRECL on the handle lets the 13-byte record through write, so the cluster's
		// LRECL of 8 refuses it only when flush sends it.
		w.setLrecl(20);
		w.write(bytes("longer than 8"));
		e = assertThrows(JesVsamException.class, w::flush);
		assertEquals(3, e.getFunction());
		assertEquals(3, e.getReasonCode());
		assertFalse(w.isOpen());
		assertEquals(6, data.length());   // the frames before the refused one are written
		assertThrows(JesVsamException.class, () -> w.advance(1, 100));
		// Once the writer has closed on failure, close returns 8 zero bytes instead of an RBA.
		assertArrayEquals(new byte[8], w.close());
	}
}
