/*
 * Checks ZFile's VSAM record operations on clusters defined by writing an attribute file. It
 * covers KSDS key order, keyed and RBA locates in both directions, update and delete, and ESDS
 * appends positioned by RBA. It also checks the ZFileException or IllegalArgumentException for
 * requests that a cluster type or open mode does not allow. The RBAs asserted here advance by
 * record length plus 4.
 */
package com.ibm.jzos;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class VsamTest implements ZFileConstants {

	/* Defines an empty cluster by writing its attributes, as the stand-in takes them */
	static String define(String dsn, String attrs) throws Exception {
		File root = new File(System.getenv("ZOS_STUB_ROOT"));
		root.mkdirs();
		// Deleting any old data makes every test start from an empty cluster, even after an
		// earlier run.
		new File(root, dsn).delete();
		// Each space-separated attribute goes on its own line after dsorg=VS, so "vsam=ESDS
		// lrecl=10" becomes three lines.
		Files.write(new File(root, dsn + ".attr").toPath(),
				("dsorg=VS\n" + attrs.replace(' ', '\n') + "\n").getBytes());
		// Returned in the quoted //'DSN' form that ZFile opens.
		return "//'" + dsn + "'";
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static String next(ZFile f) throws Exception {
		byte[] buf = new byte[32];
		// Reads one record of at most 32 bytes; a negative count means end of data and yields
		// null.
		int n = f.read(buf);
		return n < 0 ? null : new String(buf, 0, n, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void ksdsReadsInKeyOrderLocatesUpdatesAndDeletes() throws Exception {
		String name = define("VSTEST.KSDS.KEYED", "vsam=KSDS keyoff=1 keylen=3 lrecl=20");
		ZFile f = new ZFile(name, "wb+,type=record");
		for (String r : new String[] { "x300c", "x100a", "x500e" }) {
			f.write(bytes(r));
		}
		assertEquals(VSAM_TYPE_KSDS, f.getVsamType());
		assertEquals(3, f.getVsamKeyLength());
		// The highest key, 500, is written last yet sits at RBA 18 because records lie in key
		// order: 100 at 0, 300 at 9, 500 at 18, each taking 5 + 4 bytes.
		assertEquals(18, f.getVsamRBA());
		assertTrue(f.locate(bytes("000"), LOCATE_KEY_FIRST));
		assertEquals("x100a", next(f));
		assertEquals("x300c", next(f));
		assertEquals("x500e", next(f));
		assertNull(next(f));

		assertTrue(f.locate(bytes("300"), LOCATE_KEY_EQ));
		assertEquals("x300c", next(f));
		assertEquals(9, f.getVsamRBA());
		// An update that keeps the key and length returns the number of bytes written.
		assertEquals(5, f.update(bytes("X300C")));
		assertFalse(f.locate(bytes("200"), LOCATE_KEY_EQ));
		// No key is at or above 6, so GE fails; with 200 it lands on the next key, 300.
		assertFalse(f.locate(bytes("6"), LOCATE_KEY_GE));
		assertTrue(f.locate(bytes("200"), LOCATE_KEY_GE));
		assertEquals("X300C", next(f));
		assertTrue(f.locate(bytes("5"), LOCATE_KEY_EQ));   // generic key
		assertEquals("x500e", next(f));
		assertTrue(f.locate(bytes("000"), LOCATE_KEY_LAST));   // then reads go backwards
		assertEquals("x500e", next(f));
		assertEquals("X300C", next(f));

		assertTrue(f.locate(9, LOCATE_RBA_EQ));
		assertEquals("X300C", next(f));
		f.delrec();
		assertEquals("x500e", next(f));
		assertEquals(9, f.getVsamRBA());   // a KSDS record moves when one before it goes
		f.close();

		ZFile in = new ZFile(name, "rb,type=record");
		assertEquals("x100a", next(in));
		assertEquals("x500e", next(in));
		assertNull(next(in));
		in.close();
	}

	@Test
	public void esdsAppendsAndLocatesByRba() throws Exception {
		String name = define("VSTEST.ESDS.RBA", "vsam=ESDS lrecl=10");
		ZFile f = new ZFile(name, "ab+,type=record");
		for (String r : new String[] { "one", "three", "fifteen" }) {
			f.write(bytes(r));
		}
		// 16 is the RBA of the last record written: one takes 7 bytes and three 9.
		assertEquals(16, f.getVsamRBA());
		assertEquals(VSAM_TYPE_ESDS, f.getVsamType());
		assertTrue(f.locate(7, LOCATE_RBA_EQ));
		assertEquals("three", next(f));
		assertEquals(7, f.getVsamRBA());
		assertEquals("fifteen", next(f));
		assertNull(next(f));
		// RBA 5 falls inside the first record rather than at a record start, so locate returns
		// false.
		assertFalse(f.locate(5, LOCATE_RBA_EQ));
		// -1 and 2^32 are rejected as arguments, and an ESDS has no key to locate by.
		assertThrows(IllegalArgumentException.class, () -> f.locate(-1, LOCATE_RBA_EQ));
		assertThrows(IllegalArgumentException.class, () -> f.locate(1L << 32, LOCATE_RBA_EQ));
		assertThrows(ZFileException.class, () -> f.locate(bytes("one"), LOCATE_KEY_EQ));
		f.locate(0, LOCATE_RBA_EQ);
		next(f);
		assertThrows(ZFileException.class, () -> f.update(bytes("two!")));   // length changes
		// ESDS records cannot be deleted, while an update keeping the length of 3 bytes is
		// accepted.
		assertThrows(ZFileException.class, f::delrec);
		assertEquals(3, f.update(bytes("two")));
		f.close();
		ZFile in = new ZFile(name, "rb,type=record");
		assertEquals("two", next(in));
		in.close();
	}

	@Test
	public void keyedWritesAndUpdatesAreChecked() throws Exception {
		String name = define("VSTEST.KSDS.ERRORS", "vsam=KSDS keyoff=0 keylen=2 lrecl=6");
		ZFile f = new ZFile(name, "wb+,type=record");
		f.write(bytes("k1abc"));
		assertThrows(ZFileException.class, () -> f.write(bytes("k1xyz")));    // duplicate key
		assertThrows(ZFileException.class, () -> f.write(bytes("k2abcde")));  // > LRECL
		assertThrows(ZFileException.class, () -> f.write(bytes("k")));        // no whole key
		assertThrows(ZFileException.class, () -> f.update(bytes("k1def")));   // nothing read
		// The search key is longer than the 2-byte key.
		assertThrows(ZFileException.class, () -> f.locate(bytes("k1x"), LOCATE_KEY_EQ));
		// 4 is not a locate option accepted here.
		assertThrows(ZFileException.class, () -> f.locate(bytes("k1"), 4));
		f.rewind();
		next(f);
		assertThrows(ZFileException.class, () -> f.update(bytes("k9abc")));   // key changes
		f.close();
		ZFile ro = new ZFile(name, "rb,type=record");
		next(ro);
		// A read-only open refuses delrec.
		assertThrows(ZFileException.class, ro::delrec);
		ro.close();
		ZFile seq = new ZFile("//'VSTEST.NOTVSAM'", "wb,type=record,recfm=fb,lrecl=10");
		assertEquals(VSAM_TYPE_NOTVSAM, seq.getVsamType());
		// getVsamRBA is refused for a data set that is not VSAM.
		assertThrows(ZFileException.class, seq::getVsamRBA);
		seq.close();
	}
}
