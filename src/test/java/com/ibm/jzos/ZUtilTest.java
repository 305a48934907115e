/*
 * Checks ZUtil's static helpers against the running JVM and host: environment variables, job
 * identity, memory peeks, clocks, logging levels, code pages, system symbols and SMF writing. One
 * test launches this class's main in a child JVM with identity variables and a logging property,
 * then reads the child's stdout and stderr files, so main and that test must change together.
 * Tests that change the logging level or default encoding restore it in a finally block, because
 * both are process-wide and later tests read them.
 */
package com.ibm.jzos;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;

public class ZUtilTest {

	@Test
	public void environment() {
		// The value must show up in all three views: getEnv, the Properties from getEnvironment
		// and the NAME=value strings from environ; setting null afterwards removes it.
		ZUtil.setEnv("ZUTILTEST_VAR", "v1");
		assertEquals("v1", ZUtil.getEnv("ZUTILTEST_VAR"));
		assertEquals("v1", ZUtil.getEnvironment().getProperty("ZUTILTEST_VAR"));
		assertTrue(Arrays.asList(ZUtil.environ()).contains("ZUTILTEST_VAR=v1"));
		ZUtil.setEnv("ZUTILTEST_VAR", null);
		assertNull(ZUtil.getEnv("ZUTILTEST_VAR"));
		// A name containing '=' and an empty name are both refused with errno 121 rather than an
		// unchecked exception.
		for (String bad : new String[] { "A=B", "" }) {
			try {
				ZUtil.setEnv(bad, "x");
				fail(bad);
			} catch (ErrnoException e) {
				assertEquals(121, e.getErrno());
			}
		}
	}

	@Test
	public void jobIdentityOutsideTso() {
		String user = ZUtil.getCurrentUser();
		// The user is the upper-cased user.name and the job name is its first eight characters, so
		// "longusername" gives "LONGUSER".
		assertEquals(System.getProperty("user.name").toUpperCase(), user);
		assertEquals(user.length() > 8 ? user.substring(0, 8) : user, ZUtil.getCurrentJobname());
		assertEquals("STEP1", ZUtil.getCurrentStepname());
		assertEquals("", ZUtil.getCurrentProcStepname());
		// Outside TSO the job id comes from the pid: pid 12345 gives "J0012345", and a longer pid
		// keeps only its low seven digits.
		assertEquals(String.format("J%07d", ZUtil.getPid() % 10000000), ZUtil.getCurrentJobId());
		assertNull(ZUtil.getCurrentTsoPrefix());
		long cvt = ZUtil.peekOSMemory(16, 4);
		assertTrue(cvt != 0);
		byte[] two = new byte[4];
		ZUtil.peekOSMemory(18, two, 2, 2);
		// The two bytes peeked at address 18 are the low half of the big-endian word at 16, so
		// they must equal its low 16 bits.
		assertEquals(cvt & 0xFFFF, ((two[2] & 0xFF) << 8) | (two[3] & 0xFF));
		// Each row is {length, offset, length}: lengths 9 and 0 go to the scalar form and are out
		// of range; the rest use the array form with a negative offset, a zero length, and offset
		// 2 plus length 3 past a 4-byte array.
		for (int[] bad : new int[][] { { 9, 0, 9 }, { 0, 0, 0 }, { 4, -1, 1 }, { 4, 0, 0 }, { 4, 2, 3 } }) {
			try {
				if (bad[0] == 9 || bad[0] == 0)
					ZUtil.peekOSMemory(16, bad[0]);
				else
					ZUtil.peekOSMemory(16, new byte[bad[0]], bad[1], bad[2]);
				fail(Arrays.toString(bad));
			} catch (IllegalArgumentException expected) {
			}
		}
		for (long addr : new long[] { -1, 1 << 20 }) {
			try {
				ZUtil.peekOSMemory(addr, 4);
				fail("address " + addr);
			} catch (RcException expected) {
			}
		}
	}

	/** Child JVM: prints the job identity, logging level and encoding, then logs at levels D and T (stderr). */
	public static void main(String[] args) {
		System.out.println(ZUtil.getCurrentJobname() + "|" + ZUtil.getCurrentStepname() + "|"
				+ ZUtil.getCurrentProcStepname() + "|" + ZUtil.getCurrentJobId() + "|"
				+ ZUtil.getCurrentTsoPrefix() + "|" + ZUtil.getLoggingLevel() + "|" + ZUtil.getDefaultPlatformEncoding());
		// With -Djzos.logging=debug the child starts at level 4, so debug is written and trace is
		// not; JesVsam follows the same level, and once it drops to LOG_ERR a warning is
		// suppressed too.
		ZUtil.logDiagnostic(ZUtil.LOG_DEBUG, "debug-shown");
		ZUtil.logDiagnostic(ZUtil.LOG_TRACE, "trace-hidden");
		JesVsam.logDiagnostic(ZUtil.LOG_DEBUG, "vsam-shown");
		ZUtil.setLoggingLevel(ZUtil.LOG_ERR);
		JesVsam.logDiagnostic(ZUtil.LOG_WARN, "vsam-hidden");
	}

	@Test
	public void jobIdentityInTsoLoggingPropertyAndLocale() throws Exception {
		File out = File.createTempFile("zutil", ".out"), err = File.createTempFile("zutil", ".err");
		ProcessBuilder pb = new ProcessBuilder(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Djzos.logging=debug", ZUtilTest.class.getName());
		// The child prints these values back in this order, followed by its logging level and
		// encoding.
		pb.environment().put("ZOS_STUB_JOBNAME", "MYJOB");
		pb.environment().put("ZOS_STUB_STEPNAME", "RUN");
		pb.environment().put("ZOS_STUB_PROCSTEP", "PSTEP");
		pb.environment().put("ZOS_STUB_JOBID", "TSU00042");
		pb.environment().put("ZOS_STUB_TSO_PREFIX", "PFX");
		pb.environment().put("LC_ALL", "C"); // ASCII locale: its code page widens to ISO8859-1
		pb.redirectOutput(out).redirectError(err);
		assertEquals(0, pb.start().waitFor());
		assertEquals("MYJOB|RUN|PSTEP|TSU00042|PFX|4|ISO8859-1", new String(Files.readAllBytes(out.toPath())).trim());
		String log = new String(Files.readAllBytes(err.toPath()));
		assertTrue(log, log.contains("debug-shown") && log.contains("vsam-shown"));
		assertFalse(log, log.contains("trace-hidden") || log.contains("vsam-hidden"));
		out.delete();
		err.delete();
	}

	@Test
	public void clocksAndProcess() {
		long micros = ZUtil.getCurrentTimeMicros();
		assertTrue(Math.abs(micros - System.currentTimeMillis() * 1000) < 2_000_000);
		long cpu = ZUtil.getCpuTimeMicros();
		long spin = 0;
		// The spin loop uses CPU so the second CPU-time reading exceeds the first, and asserting
		// on spin keeps its result in use.
		for (int i = 0; i < 50_000_000; i++)
			spin += i ^ spin;
		assertTrue(spin != 1 && cpu > 0 && ZUtil.getCpuTimeMicros() > cpu);
		// TOD bit 51 counts microseconds, so shifting right by 12 gives microseconds since 1900;
		// subtracting the 2208988800 seconds to 1970 lines it up with getCurrentTimeMicros.
		long epoch1900 = 2208988800L * 1_000_000;
		long tod = ByteUtil.bytesAsLong(ZUtil.getTodClock());
		assertTrue(Math.abs((tod >>> 12) - epoch1900 - ZUtil.getCurrentTimeMicros()) < 2_000_000);
		byte[] ext = ZUtil.getTodClockExtended();
		// The extended clock's first byte must be zero, and its next eight bytes must fall,
		// compared unsigned, between two plain TOD reads.
		long extTod = ByteUtil.bytesAsLong(Arrays.copyOfRange(ext, 1, 9));
		assertEquals(0, ext[0]);
		assertTrue(Long.compareUnsigned(tod, extTod) <= 0
				&& Long.compareUnsigned(extTod, ByteUtil.bytesAsLong(ZUtil.getTodClock())) <= 0);
		assertEquals(ProcessHandle.current().pid(), ZUtil.getPid());
		assertEquals(ProcessHandle.current().parent().get().pid(), ZUtil.getPPid());
	}

	@Test
	public void loggingAndVersions() {
		int level = ZUtil.getLoggingLevel();
		try {
			ZUtil.setLoggingLevel(ZUtil.LOG_TRACE);
			assertEquals(ZUtil.LOG_TRACE, ZUtil.getLoggingLevel());
		} finally {
			ZUtil.setLoggingLevel(level);
		}
		assertNotNull(ZUtil.getJzosJarVersion());
		assertEquals(ZUtil.getJzosJarVersion(), ZUtil.getJzosDllVersion());
		String info = ZUtil.getJavaVersionInfo();
		assertTrue(info.contains(System.getProperty("java.version")) && info.contains(System.getProperty("java.vm.name")));
		String trace = ZUtil.formatStackTrace(new IllegalStateException("boom"));
		assertTrue(trace.startsWith("java.lang.IllegalStateException: boom") && trace.contains("loggingAndVersions"));
	}

	@Test
	public void encodings() throws Exception {
		String original = ZUtil.getDefaultPlatformEncoding();
		try {
			ZUtil.setDefaultPlatformEncoding("IBM-1047");
			try {
				ZUtil.setDefaultPlatformEncoding("NO-SUCH-CODEPAGE");
				fail();
			} catch (UnsupportedEncodingException expected) {
			}
			assertEquals("IBM-1047", ZUtil.getDefaultPlatformEncoding());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream ps = ZUtil.newEncodedPrintStream(bytes, true);
			ps.println("A1");
			// In IBM-1047, 'A' is C1 and '1' is F1, and println ends the line with 15 instead of
			// 0A.
			assertArrayEquals(new byte[] { (byte) 0xC1, (byte) 0xF1, 0x15 }, bytes.toByteArray());
		} finally {
			ZUtil.setDefaultPlatformEncoding(original);
		}
	}

	@Test
	public void smfRecordAndSymbols() throws Exception {
		String sysname = ZUtil.substituteSystemSymbols("&SYSNAME");
		assertTrue(sysname.matches("[A-Z0-9]{1,8}"));
		// "&SYSCLONE." takes the name's last two characters and its period, leaving the second
		// period literal; "&SYSUID." becomes the user; "&JOBNAME" ends at the next '&'; unknown
		// "&NOSUCH." and lower-case "&nosuch" stay as written; "&LYR4." gives the four-digit year.
		assertEquals(sysname.substring(Math.max(0, sysname.length() - 2)) + "." + ZUtil.getCurrentUser() + "x"
				+ ZUtil.getCurrentJobname() + "&NOSUCH.&nosuch" + LocalDate.now().getYear(),
				ZUtil.substituteSystemSymbols("&SYSCLONE..&SYSUID.x&JOBNAME&NOSUCH.&nosuch&LYR4.", true));

		// "TEST" at offset 18 and 42 in the last byte must survive, while smfRecord fills the
		// header fields checked below.
		byte[] rec = new byte[30];
		System.arraycopy("TEST".getBytes("IBM-1047"), 0, rec, 18, 4);
		rec[29] = 42;
		ZUtil.smfRecord(200, 7, rec);
		byte[] all = Files.readAllBytes(Paths.get(System.getenv("ZOS_STUB_ROOT"), "smf.data"));
		byte[] got = Arrays.copyOfRange(all, all.length - 30, all.length);
		LocalDate today = LocalDate.now();
		// Bytes 10 to 13 hold the date as packed 0cyydddF, where c is the century minus 19, so 1
		// for years 2000 to 2099.
		String date = String.format("%02X%02X%02X%02X", got[10], got[11], got[12], got[13]);
		assertEquals(String.format("0%d%02d%03dF", today.getYear() / 100 - 19, today.getYear() % 100,
				today.getDayOfYear()), date);
		// Bytes 0-1 hold the length, byte 5 the type, bytes 14-17 the system name's first four
		// characters padded with blanks, and byte 23 the subtype.
		assertEquals(30, ((got[0] & 0xFF) << 8) | (got[1] & 0xFF));
		assertEquals(200, got[5] & 0xFF);
		assertEquals(7, got[23]);
		assertEquals((sysname + "   ").substring(0, 4), new String(got, 14, 4, "IBM-1047"));
		assertEquals("TEST", new String(got, 18, 4, "IBM-1047"));
		assertEquals(42, got[29]);
		try {
			// A 23-byte record is too short for the header; a 40000-byte one is refused with errno
			// 121 instead.
			ZUtil.smfRecord(200, 7, new byte[23]);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			ZUtil.smfRecord(200, 7, new byte[40000]);
			fail();
		} catch (ErrnoException e) {
			assertEquals(121, e.getErrno());
		}
	}
}
