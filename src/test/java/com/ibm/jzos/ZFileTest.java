package com.ibm.jzos;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ibm.os390.security.PlatformThread;

public class ZFileTest implements ZFileConstants {

	/* getModeFlags bits of the stand-in */
	private static final int MODE_READ = 0x02, MODE_WRITE = 0x08;

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String readRecord(ZFile f, int size) throws Exception {
		byte[] buf = new byte[size];
		int n = f.read(buf);
		return n < 0 ? null : new String(buf, 0, n, StandardCharsets.ISO_8859_1);
	}

	private static String readAll(ZFile f) throws Exception {
		return new String(f.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	private static void write(String name, String options, String... records) throws Exception {
		ZFile f = new ZFile(name, options);
		for (String r : records) {
			f.write(bytes(r));
		}
		f.close();
	}

	private static int errno(String name, String options) {
		try {
			new ZFile(name, options).close();
			return 0;
		} catch (ZFileException e) {
			return e.getErrno();
		}
	}

	@Test
	public void fixedRecordsRoundTripWithTheirAttributes() throws Exception {
		String dsn = "//'ZFTEST.SEQ.FB'";
		ZFile out = new ZFile(dsn, "wb,type=record,recfm=fb,lrecl=80");
		out.write(bytes("ONE"));
		out.write(bytes("TWO"));
		out.write(bytes("THREE"));
		assertEquals(3, out.getRecordCount());
		assertEquals(MODE_WRITE, out.getModeFlags());
		out.close();

		ZFile in = new ZFile(dsn, "rb,type=record");
		assertEquals("FB", in.getRecfm());
		assertEquals(80, in.getLrecl());
		assertEquals(27920, in.getBlksize());
		assertEquals(DSORG_PS, in.getDsorg());
		assertEquals(DEVICE_DISK, in.getDevice());
		assertEquals(2, in.getOpenMode());
		assertEquals("//'ZFTEST.SEQ.FB'", in.getActualFilename());
		assertEquals("ONE", readRecord(in, 80).trim());
		assertEquals("TWO", readRecord(in, 80).trim());
		assertEquals("THR", readRecord(in, 3));
		assertNull(readRecord(in, 80));
		assertEquals(3, in.getRecordCount());
		assertEquals(163, in.getByteCount());
		in.close();
		try {
			in.read(new byte[1]);
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals(129, errno("//'ZFTEST.SEQ.NONE'", "rb,type=record"));
		assertEquals(240, new File(System.getenv("ZOS_STUB_ROOT"), "ZFTEST.SEQ.FB").length());
	}

	@Test
	public void variableTextAndBinaryStreams() throws Exception {
		String vb = "//'ZFTEST.SEQ.VB'";
		write(vb, "wb,type=record,recfm=vb,lrecl=20", "A", "", "SIXTEEN-BYTES-XX");
		ZFile in = new ZFile(vb, "rb,type=record");
		assertEquals("VB", in.getRecfm());
		assertEquals("A", readRecord(in, 100));
		assertEquals("", readRecord(in, 100));
		assertEquals("SIXTEEN-BYTES-XX", readRecord(in, 100));
		assertNull(readRecord(in, 100));
		in.close();
		ZFile tooLong = new ZFile(vb, "ab,type=record");
		try {
			tooLong.write(new byte[17]);
			fail();
		} catch (ZFileException e) {
			assertEquals(121, e.getErrno());
		} finally {
			tooLong.close();
		}

		String text = "//'ZFTEST.SEQ.TEXT'";
		ZFile t = new ZFile(text, "w");
		OutputStream os = t.getOutputStream();
		os.write(bytes("first line\nsecond\n"));
		os.close();
		t = new ZFile(text, "r");
		assertEquals(0, t.getOpenMode());
		BufferedReader r = new BufferedReader(new InputStreamReader(t.getInputStream()));
		assertEquals("first line", r.readLine());
		assertEquals("second", r.readLine());
		assertNull(r.readLine());
		assertEquals(2, t.getRecordCount());
		t.close();

		write("//'ZFTEST.SEQ.BIN'", "wb", "\u0000\u00ffab", "cd");
		ZFile b = new ZFile("//'ZFTEST.SEQ.BIN'", "rb");
		assertEquals(1, b.getOpenMode());
		assertEquals("\u0000\u00ffabcd", readAll(b));
		b.close();
	}

	@Test
	public void positionsFlushAndReopen() throws Exception {
		String dsn = "//'ZFTEST.SEQ.POS'";
		ZFile f = new ZFile(dsn, "wb,type=record,recfm=f,lrecl=4");
		f.write(bytes("AAAA"));
		f.write(bytes("BBBB"));
		f.flush();
		ZFile other = new ZFile(dsn, "rb,type=record");
		assertEquals("AAAA", readRecord(other, 4));
		assertEquals("BBBB", readRecord(other, 4));
		other.close();
		f.write(bytes("CC"));
		f.reopen("rb,type=record");
		assertEquals(MODE_READ, f.getModeFlags());
		assertEquals("AAAA", readRecord(f, 4));
		assertEquals(4, f.tell());
		byte[] pos = f.getPos();
		assertEquals("BBBB", readRecord(f, 4));
		f.setPos(pos);
		assertEquals("BBBB", readRecord(f, 4));
		f.seek(-4, SEEK_END);
		assertEquals("CC\u0000\u0000", readRecord(f, 4));
		assertEquals(12, f.tell());
		f.seek(-8, SEEK_CUR);
		assertEquals("BBBB", readRecord(f, 4));
		f.rewind();
		assertEquals("AAAA", readRecord(f, 4));
		try {
			f.seek(0, 7);
			fail();
		} catch (ZFileException e) {
			assertEquals(121, e.getErrno());
		}
		try {
			f.write(bytes("X"));
			fail();
		} catch (ZFileException expected) {
		}
		f.close();
		assertEquals(121, errno(dsn, "x"));
		assertEquals(49, errno(dsn, "rb,type=record,recfm=vb"));
	}

	@Test
	public void membersDirectoryAndExistence() throws Exception {
		write("//'ZFTEST.PDS(MEM1)'", "w", "member one\n");
		for (int i = 0; i < 25; i++) {
			write("//'ZFTEST.PDS(M" + (char) ('A' + i) + ")'", "w", "x\n");
		}
		ZFile m = new ZFile("//'ZFTEST.PDS(MEM1)'", "r");
		assertEquals(DSORG_PO | DSORG_MEM, m.getDsorg());
		assertEquals("member one\n", readAll(m));
		m.close();
		assertEquals(129, errno("//'ZFTEST.PDS(NOSUCH)'", "r"));

		PdsDirectory dir = new PdsDirectory("//'ZFTEST.PDS'");
		List<String> names = new ArrayList<>();
		dir.iterator().forEachRemaining(info -> names.add(info.getName()));
		dir.close();
		assertEquals(26, names.size());
		assertEquals(Arrays.asList("MA", "MB"), names.subList(0, 2));
		assertEquals("MEM1", names.get(5));
		assertEquals("MY", names.get(25));

		write("//'ZFTEST.SEQ.EXISTS'", "w", "x\n");
		assertTrue(ZFile.exists("//'ZFTEST.PDS(MEM1)'"));
		assertTrue(ZFile.exists("//'ZFTEST.PDS(MY)'"));
		assertFalse(ZFile.exists("//'ZFTEST.PDS(NOSUCH)'"));
		assertFalse(ZFile.dsExists("//'ZFTEST.NOPDS(MEM1)'"));
		assertFalse(ZFile.dsExists("//'ZFTEST.SEQ.EXISTS(MEM1)'"));
		assertTrue(ZFile.exists("//'ZFTEST.SEQ.EXISTS'"));
		assertTrue(ZFile.dsExists("//'ZFTEST.PDS'"));
		assertFalse(ZFile.exists("//'ZFTEST.SEQ.NONE'"));
		assertFalse(ZFile.dsExists("//'ZFTEST.GDG(+1)'"));

		ZUtil.setEnv("DD_ZFTSEQ", "ZFTEST.SEQ.EXISTS");
		ZUtil.setEnv("DD_ZFTPDS", "ZFTEST.PDS");
		assertTrue(ZFile.ddExists("zftseq"));
		assertTrue(ZFile.exists("//DD:ZFTSEQ"));
		assertFalse(ZFile.ddExists("ZFTNONE"));
		assertFalse(ZFile.exists("//DD:ZFTNONE"));
		ZFile dd = new ZFile("//DD:ZFTPDS(MEM1)", "r");
		assertEquals("//'ZFTEST.PDS(MEM1)'", dd.getActualFilename());
		assertEquals("member one\n", readAll(dd));
		dd.close();
		assertEquals(129, errno("//DD:ZFTNONE", "r"));
		ZFile bare = new ZFile("DD:ZFTSEQ", "r");  // no leading slashes, no security manager
		assertEquals("x\n", readAll(bare));
		bare.close();
		try {
			ZFile.exists("ZFTEST.SEQ.EXISTS");
			fail();
		} catch (ZFileException expected) {
		}
		try {
			ZFile.ddExists("DD:ZFTPDS(MEM1)");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void dataSetNamesGetTheDefaultPrefix() throws Exception {
		String user = PlatformThread.getUserName();
		assertEquals(user, ZFile.getDefaultHLQ());
		assertEquals("A.B(M)", ZFile.getFullyQualifiedDSN("//'a.b(m)'"));
		assertEquals(user + ".X.Y", ZFile.getFullyQualifiedDSN("//x.y"));
		assertEquals("DD:SYSIN", ZFile.getFullyQualifiedDSN("//*dd:sysin"));
		assertEquals("//'" + user + ".X'", ZFile.getSlashSlashQuotedDSN("x"));
		assertEquals("//DD:IN", ZFile.getSlashSlashQuotedDSN("dd:in"));
		write("//ZFTEST.UNQ", "w", "unquoted\n");
		ZFile f = new ZFile("//'" + user + ".ZFTEST.UNQ'", "r");
		assertEquals("unquoted\n", readAll(f));
		f.close();
		assertEquals("TSOPFX true\n", child(Map.of("ZOS_STUB_TSO_PREFIX", "TSOPFX"), "hlq")[0]);
	}

	@Test
	public void redirectedStandardStreams() throws Exception {
		write("//'ZFTEST.STDIN'", "w", "input line\n");
		String[] r = child(Map.of("DD_STDOUT", "ZFTEST.STDOUT", "DD_STDERR", "ZFTEST.STDERR",
				"DD_STDIN", "ZFTEST.STDIN"), "redirect");
		assertEquals("", r[0]);
		String root = System.getenv("ZOS_STUB_ROOT");
		String enc = ZUtil.getDefaultPlatformEncoding();
		assertEquals("out input line\n", new String(Files.readAllBytes(new File(root, "ZFTEST.STDOUT").toPath()), enc));
		assertEquals("err\n", new String(Files.readAllBytes(new File(root, "ZFTEST.STDERR").toPath()), enc));

		r = child(Map.of(), "-Djzos.merge.sysout=true", "redirect");
		assertEquals("", r[0]);
		assertTrue(r[1], r[1].endsWith("out null\nerr\n"));
	}

	/** Runs main below in a child JVM; returns its stdout and stderr */
	private static String[] child(Map<String, String> env, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path")));
		cmd.addAll(Arrays.asList(args).subList(0, args.length - 1));
		cmd.add(ZFileTest.class.getName());
		cmd.add(args[args.length - 1]);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().putAll(env);
		File err = File.createTempFile("zfiletest", ".err");
		pb.redirectError(err);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		String errText = new String(Files.readAllBytes(err.toPath()), ZUtil.getDefaultPlatformEncoding());
		err.delete();
		return new String[] { out, errText };
	}

	public static void main(String[] args) throws Exception {
		if (args[0].equals("hlq")) {
			new ZFile("//zftest.tso", "w").close();   // filed under the TSO prefix, as exists looks for it
			System.out.println(ZFile.getDefaultHLQ() + " " + ZFile.exists("//zftest.tso"));
		} else {
			ZUtil.redirectStandardStreams();
			String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
			System.out.println("out " + line);
			System.out.flush();
			System.err.println("err");
			System.err.flush();
		}
	}
}
