/*
 * Exercises dynamic allocation and catalog services through ZFile, Bsam and Enqueue. It covers
 * bpxwdyn allocating and freeing DDs and the return codes of its failures, ZFile opens that
 * allocate their own SHR DD or hold edit ENQs on a PDS member, and shared and exclusive ENQs. It
 * also covers catalog and VTOC lookups, remove, rename and FIFO creation. Data sets are created
 * with write, and a DD's state is read back with readJFCB, which fails with errno 129 once the DD
 * is freed.
 */
package com.ibm.jzos;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Calendar;

import org.junit.Test;

public class ZFileAllocTest {

	/**
	 * Volume serial the data sets are expected on, taken from ZOS_STUB_VOLSER when it is set.
	 */
	private static final String VOL = System.getenv().getOrDefault("ZOS_STUB_VOLSER", "STUB01");

	private static void write(String name, String options, String text) throws Exception {
		ZFile f = new ZFile(name, options);
		f.write(text.getBytes(StandardCharsets.ISO_8859_1));
		f.close();
	}

	private static String read(String name) throws Exception {
		ZFile f = new ZFile(name, "r");
		// Reads the whole content through the input stream, decoded so each byte is one char.
		String s = new String(f.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		f.close();
		return s;
	}

	private static void drop(String name) {
		// Removes a leftover data set so a rerun starts fresh; a missing one raises
		// ZFileException, which is ignored.
		try {
			ZFile.remove(name);
		} catch (ZFileException ignore) {
		}
	}

	/** The rc of a BPXWDYN command that must fail; the message is checked to hold msgPart */
	private static int bpxwdynRc(String cmd, String msgPart) {
		try {
			ZFile.bpxwdyn(cmd);
			// fail throws AssertionError, which the catch below does not take, so a command that
			// succeeds fails the test; the return only satisfies the compiler.
			fail(cmd);
			return 0;
		} catch (RcException e) {
			// The message doubles as the assertion text, so a mismatch shows what BPXWDYN
			// reported.
			assertTrue(e.getMessage(), e.getMessage().contains(msgPart));
			return e.getRc();
		}
	}

	private static int errno(ZFileAction a) {
		try {
			// Same pattern as bpxwdynRc: only a ZFileException counts, and its errno is the
			// result.
			a.run();
			fail();
			return 0;
		} catch (ZFileException e) {
			return e.getErrno();
		}
	}

	/**
	 * Lets lambdas throw the checked ZFileException, which Runnable cannot.
	 */
	interface ZFileAction {
		void run() throws ZFileException;
	}

	/** The DD name that allocDummyDDName gives next (they are numbered SYSnnnnn) */
	private static String nextDD() {
		// Allocating and freeing one dummy DD shows the current number, and the next allocation
		// should take the following one, e.g. SYS00041 gives SYS00042; this holds only if nothing
		// else allocates in between.
		String dd = ZFile.allocDummyDDName();
		ZFile.bpxwdyn("free fi(" + dd + ")");
		return String.format("SYS%05d", Integer.parseInt(dd.substring(3)) + 1);
	}

	@Test
	public void bpxwdynAllocatesAndFreesDDs() throws Exception {
		write("//'ZFALLOC.BPX.SEQ'", "w", "hello\n");
		String a = ZFile.allocDummyDDName(), b = ZFile.allocDummyDDName();
		assertNotEquals(a, b);
		// A fresh dummy DD's JFCB names NULLFILE.
		assertEquals("NULLFILE", Bsam.readJFCB(a).getJFCBDSNM());
		ZFile.bpxwdyn("alloc fi(" + a + ") da('ZFALLOC.BPX.SEQ') reuse shr msg(2)");
		assertEquals("hello\n", read("//DD:" + a));
		assertEquals("ZFALLOC.BPX.SEQ", ZFile.readJFCB(a).getJFCBDSNM());
		ZFile.bpxwdyn("free fi(" + a + ") msg(2)");
		ZFile.bpxwdyn("free fi(" + b + ")");
		// After both DDs are freed, opening the first or reading its JFCB fails with errno 129.
		assertEquals(129, errno(() -> new ZFile("//DD:" + a, "r")));
		assertEquals(129, errno(() -> Bsam.readJFCB(a)));

		// new creates the data set with its attributes; a member's DD gives it in the JFCB
		drop("//'ZFALLOC.BPX.NEW'");
		ZFile.bpxwdyn("alloc fi(ZFANEW) da(ZFALLOC.BPX.NEW) new recfm(f,b) lrecl(40)");
		ZFile.bpxwdyn("free fi(ZFANEW)");
		// The new data set keeps the LRECL of 40 given at allocation, read back from its format-1
		// DSCB.
		assertEquals(40, ZFile.obtainDSN("//'ZFALLOC.BPX.NEW'", VOL).getDS1LRECL());
		write("//'ZFALLOC.BPX.PDS(MEM1)'", "w", "m\n");
		ZFile.bpxwdyn("alloc dd(ZFAMEM) da('ZFALLOC.BPX.PDS(MEM1)') shr");
		// The lowercase DD name still finds ZFAMEM; its JFCB holds the PDS name and the member
		// separately.
		JFCB jfcb = Bsam.readJFCB("zfamem");
		assertEquals("ZFALLOC.BPX.PDS", jfcb.getJFCBDSNM());
		assertEquals("MEM1", jfcb.getJFCBELNM());

		// Commands that cannot be parsed, whether empty or with an unclosed parenthesis, return
		// 20.
		assertEquals(20, bpxwdynRc("", "bad parameter list"));
		assertEquals(20, bpxwdynRc("alloc fi(X) da('A.B'", "bad parameter list"));
		// The message numbers the rejected keyword, counting alloc as 1: bogus is keyword 5 and
		// gives -25, while fi(BAD.DD) is keyword 2 and gives -22.
		assertEquals(-25, bpxwdynRc("alloc fi(ZFAX) da('ZFALLOC.BPX.SEQ') shr bogus", "keyword 5"));
		assertEquals(-22, bpxwdynRc("alloc fi(BAD.DD) dummy", "keyword 2"));
		assertEquals(-10001, bpxwdynRc("alloc fi(ZFAX) dummy msg(nofd)", "message processing error 1"));
		// Allocation failures pack the error code in the high halfword and the info code in the
		// low: 0x1708 and 0x2 give 0x17080002, as the message shows.
		assertEquals(0x17080002, bpxwdynRc("alloc fi(ZFAX) da('ZFALLOC.BPX.NONE') shr",
				"S99 error 0x1708/0x2"));
		// ZFAMEM is still allocated from above, so allocating it again is refused; once it is
		// freed, a second free is refused too.
		assertEquals(0x04100000, bpxwdynRc("alloc fi(ZFAMEM) dummy", "0x410/0x0"));
		ZFile.bpxwdyn("free fi(ZFAMEM)");
		assertEquals(0x04380000, bpxwdynRc("free fi(ZFAMEM)", "0x438/0x0"));
		assertEquals(0x47040000, bpxwdynRc("alloc fi(ZFAX) da('ZFALLOC.BPX.SEQ')", "0x4704"));
	}

	@Test
	public void openAllocatesShrForTheOpen() throws Exception {
		write("//'ZFALLOC.SHR.SEQ'", "w", "shared\n");
		// Predicts the DD name that the open below allocates for itself.
		String dd = nextDD();
		ZFile f = new ZFile("//'ZFALLOC.SHR.SEQ'", "r", 1);
		assertEquals("ZFALLOC.SHR.SEQ", Bsam.readJFCB(dd).getJFCBDSNM());
		// While the file is open, the DD holds the data set, and getActualFilename keeps the name
		// as given.
		assertEquals("//'ZFALLOC.SHR.SEQ'", f.getActualFilename());
		f.close();
		// Closing the file frees its DD.
		assertEquals(129, errno(() -> Bsam.readJFCB(dd)));

		String missing = nextDD();
		try {
			new ZFile("//'ZFALLOC.SHR.NONE'", "r", 1);
			fail();
		} catch (RcException e) {
			// The allocation error surfaces as RcException with the S99 code, and the DD taken for
			// it is not left allocated.
			assertEquals(0x17080002, e.getRc());
		}
		assertEquals(129, errno(() -> Bsam.readJFCB(missing)));
	}

	@Test
	public void pdsMemberOpenHoldsTheEditEnqs() throws Exception {
		String pds = "ZFALLOC.ENQ.PDS", member = "//'ZFALLOC.ENQ.PDS(MEM1)'";
		write(member, "w", "old\n");
		ZFile first = new ZFile(member, "w", 3);
		// While first stays open, a second open of the same member finds the ENQ name in use.
		String failedDD = nextDD();
		try {
			new ZFile(member, "w", 3);
			fail();
		} catch (EnqueueException e) {
			assertEquals(Enqueue.ISGENQ_RSN_QNAMEINUSE, e.getRc());
			assertTrue(e.getMessage(), e.getMessage().contains("in use"));
		}
		// The DD allocated for the failed open is freed again.
		assertEquals(129, errno(() -> Bsam.readJFCB(failedDD)));
		try { // another member: its ENQ is free, the PDS's is held by this thread (no endless wait)
			new ZFile("//'ZFALLOC.ENQ.PDS(MEM2)'", "w", 3);
			fail();
		} catch (EnqueueException e) {
			assertEquals(Enqueue.ISGENQ_RSN_QNAMEINUSE, e.getRc());
		}
		// The resource name is the PDS name left-justified and blank-padded to 44 characters, so
		// it matches the one the open holds; failing on contention keeps obtain from waiting.
		Enqueue onPds = new Enqueue("SPFEDIT", String.format("%-44s", pds));
		onPds.setScope(Enqueue.ISGENQ_SCOPE_SYSTEMS);
		onPds.setContentionActFail();
		try {
			onPds.obtain();
			fail();
		} catch (EnqueueException e) {
			assertEquals(Enqueue.ISGENQ_RSN_QNAMEINUSE, e.getRc());
		}
		first.write("new\n".getBytes(StandardCharsets.ISO_8859_1));
		first.close();
		// With first closed, the PDS's SPFEDIT ENQ is free again, and the member keeps what first
		// wrote.
		onPds.obtain();
		onPds.release();
		assertEquals("new\n", read(member));
		// A new open of the member succeeds, so close released the ENQs.
		new ZFile(member, "w", 3).close();
	}

	@Test
	public void enqueueSharedAndExclusive() throws Exception {
		Enqueue s1 = enq(Enqueue.ISGENQ_CONTROL_SHARED), s2 = enq(Enqueue.ISGENQ_CONTROL_SHARED);
		Enqueue x = enq(Enqueue.ISGENQ_CONTROL_EXCLUSIVE);
		s1.obtain();
		s2.obtain();
		try {
			x.obtain();
			fail();
		} catch (EnqueueException e) {
			// While any shared holder remains, the exclusive request fails with 0x40404.
			assertEquals(0x40404, e.getRc());
		}
		s1.release();
		s2.release();
		x.obtain();
		try {
			// Under the exclusive hold, even a shared request fails.
			s1.obtain();
			fail();
		} catch (EnqueueException e) {
			assertEquals(0x40404, e.getRc());
		}
		x.release();
	}

	private static Enqueue enq(int control) {
		// Every Enqueue made here names the same resource, so they contend with each other;
		// failing on contention instead of waiting keeps the test from blocking.
		Enqueue e = new Enqueue("ZFATEST", "SHARED/EXCLUSIVE RESOURCE");
		e.setScope(Enqueue.ISGENQ_SCOPE_SYSTEM);
		e.setControl(control);
		e.setContentionActFail();
		return e;
	}

	@Test
	public void catalogAndVtoc() throws Exception {
		write("//'ZFALLOC.CAT.FB'", "wb,type=record,recfm=fb,lrecl=80", "REC");
		write("//'ZFALLOC.CAT.PDS(MEM1)'", "w", "x\n");
		// The catalog lists exactly one volume, the expected VOL; an uncataloged name raises
		// RcException.
		String[] vols = ZFile.locateDSN("//'ZFALLOC.CAT.FB'");
		assertEquals(1, vols.length);
		String vol = VOL;
		assertEquals(vol, vols[0]);
		try {
			ZFile.locateDSN("//'ZFALLOC.CAT.NONE'");
			fail();
		} catch (RcException expected) {
		}

		// The volume serial is given in lowercase and still matches.
		Format1DSCB f1 = ZFile.obtainDSN("//'ZFALLOC.CAT.FB'", vol.toLowerCase());
		assertEquals("ZFALLOC.CAT.FB", f1.getDS1DSNAM());
		assertEquals("1", f1.getDS1FMTID());
		assertEquals(vol, f1.getDS1DSSN());
		assertEquals(Format1DSCB.DS1DSGPS, f1.getDS1DSORG());
		assertEquals(Format1DSCB.DS1RECFF | Format1DSCB.DS1RECFB, f1.getDS1RECFM());
		// 27920 is a whole number of 80-byte records, 349 of them.
		assertEquals(27920, f1.getDS1BLKL());
		assertEquals(80, f1.getDS1LRECL());
		// The creation year is stored as years since 1900.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1900, f1.getDS1CREDT_YY());
		assertTrue(f1.getDS1CREDT_DDDD() >= 1 && f1.getDS1REFD_DDDD() >= 1);
		// A member name leads to the PDS's own chain, which holds one format-1 entry.
		DSCB[] chain = ZFile.readDSCBChain("//'ZFALLOC.CAT.PDS(MEM1)'", vol);
		assertEquals(1, chain.length);
		assertEquals(Format1DSCB.DS1DSGPO, ((Format1DSCB) chain[0]).getDS1DSORG());
		StringWriter out = new StringWriter();
		f1.printOn(out);
		assertTrue(out.toString(), out.toString().contains("DS1DSNAM=ZFALLOC.CAT.FB"));
		// printOn shows DSORG and RECFM in hex: 0x4000 for DS1DSGPS, and 0x90 for DS1RECFF with
		// DS1RECFB.
		assertTrue(out.toString(), out.toString().contains("DS1DSORG=0x4000   DS1RECFM=0x90"));
		// obtainDSN returns null rather than throwing, both for a missing data set and for the
		// wrong volume.
		assertNull(ZFile.obtainDSN("//'ZFALLOC.CAT.NONE'", vol));
		assertNull(ZFile.obtainDSN("//'ZFALLOC.CAT.FB'", "OTHER1"));
	}

	@Test
	public void removeRenameAndFifos() throws Exception {
		for (String n : new String[] { "SEQ", "NEW", "PDS" }) {
			// Removing leftovers first lets the renames below find free target names on a rerun.
			drop("//'ZFALLOC.REN." + n + "'");
		}
		write("//'ZFALLOC.REN.SEQ'", "wb,type=record,recfm=fb,lrecl=20", "R1");
		// Rename carries the attributes along, so the new name still has LRECL 20.
		ZFile.rename("//'ZFALLOC.REN.SEQ'", "//'ZFALLOC.REN.NEW'");
		assertFalse(ZFile.dsExists("//'ZFALLOC.REN.SEQ'"));
		ZFile f = new ZFile("//'ZFALLOC.REN.NEW'", "rb,type=record");
		assertEquals(20, f.getLrecl());
		f.close();
		ZFile.remove("//'ZFALLOC.REN.NEW'");
		assertFalse(ZFile.dsExists("//'ZFALLOC.REN.NEW'"));
		// Removing the data set also drops its VTOC entry, and removing it again gives errno 129.
		assertNull(ZFile.obtainDSN("//'ZFALLOC.REN.NEW'", VOL));
		assertEquals(129, errno(() -> ZFile.remove("//'ZFALLOC.REN.NEW'")));
		write("//'ZFALLOC.REN.NEW'", "w", "x\n"); // a new data set: the old attributes went too
		assertEquals(1028, ZFile.obtainDSN("//'ZFALLOC.REN.NEW'", VOL).getDS1LRECL());
		ZFile.remove("//'ZFALLOC.REN.NEW'");
		assertEquals(129, errno(() -> ZFile.rename("//'ZFALLOC.REN.NEW'", "//'ZFALLOC.REN.SEQ'")));

		write("//'ZFALLOC.REN.PDS(A)'", "w", "a\n");
		write("//'ZFALLOC.REN.PDS(C)'", "w", "c\n");
		// Members rename within their PDS; removing the member leaves the PDS, which is then
		// removed whole.
		ZFile.rename("//'ZFALLOC.REN.PDS(A)'", "//'ZFALLOC.REN.PDS(B)'");
		assertEquals("a\n", read("//'ZFALLOC.REN.PDS(B)'"));
		ZFile.remove("//'ZFALLOC.REN.PDS(B)'");
		assertFalse(ZFile.exists("//'ZFALLOC.REN.PDS(B)'"));
		assertEquals(129, errno(() -> ZFile.remove("//'ZFALLOC.REN.PDS(B)'")));
		ZFile.remove("//'ZFALLOC.REN.PDS'");
		assertFalse(ZFile.dsExists("//'ZFALLOC.REN.PDS'"));

		Path dir = Files.createTempDirectory("zfalloc");
		Path fifo = dir.resolve("pipe");
		// 0640 is octal: owner read and write, group read, others nothing.
		ZFile.makeFifo(fifo.toString(), 0640);
		// A FIFO is neither a regular file, a directory nor a link, so isOther is true.
		assertTrue(Files.readAttributes(fifo, BasicFileAttributes.class).isOther());
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(fifo)));
		// Creating the FIFO again fails with errno 17 since the path exists; a missing parent
		// directory gives 129.
		assertEquals(17, errno(() -> ZFile.makeFifo(fifo.toString(), 0640)));
		assertEquals(129, errno(() -> ZFile.makeFifo(dir.resolve("no/pipe").toString(), 0640)));
		Files.delete(fifo);
		Files.delete(dir);
	}
}
