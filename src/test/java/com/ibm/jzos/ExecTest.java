/*
 * Runs Exec on real commands and checks what it passes on: stdout and stderr text, return codes,
 * the stdin writer, byte and line output, the cap on kept error lines, the timeout, and what
 * happens when the command cannot start.
 */
package com.ibm.jzos;

import static org.junit.Assert.*;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ExecTest {

	/**
	 * Swaps in byte-array streams for stdout, stderr and stdin, runs Exec.main, and restores the
	 * originals in finally so later tests print normally even if main throws; returns the stdout
	 * text then the stderr text.
	 */
	private static String[] runMain(String stdin, String... args) throws Exception {
		PrintStream out = System.out, err = System.err;
		InputStream in = System.in;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		try {
			Exec.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
			System.setIn(in);
		}
		return new String[] { outBytes.toString(), errBytes.toString() };
	}

	@Test
	public void mainPrintsOutputReturnCodeThenErrors() throws Exception {
		String[] result = runMain("", "sh", "-c", "echo one; echo two; echo oops >&2; exit 3");
		// Expected order: the child's lines, then the return code message followed by 3.
		assertEquals("one\ntwo\n" + Messages.getString("Exec.ReturnCode") + "3\n", result[0]);
		assertEquals("oops\n", result[1]);
	}

	@Test
	public void mainWithoutArgumentsReadsTheCommandLine() throws Exception {
		String[] result = runMain("echo hello there\n");
		assertEquals(Messages.getString("Exec.EnterCommandPrompt") + "\nhello there\n"
				+ Messages.getString("Exec.ReturnCode") + "0\n", result[0]);
	}

	@Test
	public void mainEndsWhenTheCommandCannotStart() throws Exception {
		// Runs Exec.main in a separate JVM so the test can see whether that JVM ends and with what
		// exit value, which an in-process call cannot show.
		Process jvm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Exec.class.getName(), "/no/such/cmd")
				.redirectErrorStream(true).start();
		// Closing the child's stdin gives it end of input at once, so it is not left waiting for a
		// command line.
		jvm.getOutputStream().close();
		boolean ended = jvm.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
		// A JVM still running after 30 seconds is killed so the test leaves no process behind.
		if (!ended)
			jvm.destroyForcibly();
		assertTrue("the JVM did not end", ended);
		assertNotEquals(0, jvm.exitValue());
		assertTrue(new String(jvm.getInputStream().readAllBytes()).contains("Cannot run program \"/no/such/cmd\""));
	}

	@Test
	public void aCommandThatCannotStartEndsItsTimerThread() throws Exception {
		// Threads present before the Exec is built; any thread found afterwards is taken to be
		// started by the constructor.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Exec exec = new Exec(new String[] { "/no/such/cmd" });
		Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
		timers.removeAll(before);
		assertFalse(timers.isEmpty());
		assertThrows(IOException.class, exec::run);
		for (Thread t : timers) {
			t.join(5000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void childReadsStdinAndOutputIsReadAsLinesOrBytes() throws Exception {
		Exec exec = new Exec(new String[] { "cat" });
		exec.run();
		BufferedWriter stdin = exec.getStdinWriter();
		// The second call must return the same writer, not a new one.
		assertSame(stdin, exec.getStdinWriter());
		stdin.write("first\nsecond\n");
		// Closing the writer ends cat's input, so cat can finish and consumeOutput can return.
		stdin.close();
		StringBuffer buf = new StringBuffer();
		exec.consumeOutput(buf);
		assertEquals("first\nsecond\n", buf.toString());
		assertEquals(0, exec.getReturnCode());

		Exec bytes = new Exec(new String[] { "printf", "\\001\\002" });
		bytes.run();
		InputStream is = bytes.getStdoutStream();
		assertEquals(1, is.read());
		assertEquals(2, is.read());
		assertEquals(-1, is.read());
		// Once the byte stream has been taken, asking for the line reader must fail.
		try {
			bytes.getOutputReader();
			fail("the reader and the stream are exclusive");
		} catch (IllegalStateException expected) {
		}
		assertEquals(0, bytes.getReturnCode());
	}

	@Test
	public void errorLinesAreCapped() throws Exception {
		Exec exec = new Exec(new String[] { "sh", "-c", "for i in 1 2 3 4 5; do echo e$i >&2; done" });
		exec.setMaxErrorLines(2);
		exec.run();
		// Drains output first so the child can run to its end before the return code is asked for.
		exec.consumeOutput();
		assertEquals(0, exec.getReturnCode());
		assertEquals(java.util.Arrays.asList("e1", "e2"), exec.getErrorLines());
	}

	@Test
	public void timeoutEndsASilentChild() throws Exception {
		Exec exec = new Exec(new String[] { "sleep", "30" });
		exec.setTimeout(500);
		long start = System.currentTimeMillis();
		exec.run();
		assertNull(exec.readLine());
		// Waits for the child, after which the timeout and destroy flags are read.
		exec.getReturnCode();
		assertTrue(exec.isTimedOut());
		assertTrue(exec.isDestroyed());
		// Ten seconds is well under the 30-second sleep, so passing shows the child was ended
		// early.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
