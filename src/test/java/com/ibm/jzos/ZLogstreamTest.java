package com.ibm.jzos;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ZLogstreamTest {

	private static ZLogstream open(String test) throws Exception {
		return new ZLogstream("LS." + test + ".T" + Long.toString(System.nanoTime(), 36).toUpperCase());
	}

	private static long[] write(ZLogstream ls, String... blocks) throws Exception {
		long[] ids = new long[blocks.length];
		for (int i = 0; i < blocks.length; i++) {
			ls.write(blocks[i].getBytes(), 0, blocks[i].length(), i % 2 == 0);
			ids[i] = ls.getBlockID();
		}
		return ids;
	}

	private static String next(ZLogstream ls, boolean forward) throws Exception {
		byte[] buf = new byte[ls.getMaxBlockLength()];
		int n = ls.readCursor(buf, 0, forward);
		return n < 0 ? null : new String(buf, 0, n);
	}

	private static void assertReason(int reason, ThrowingRunnable r) {
		ZLogstreamException e = assertThrows(ZLogstreamException.class, r);
		assertEquals(8, e.getRc());
		assertEquals(reason, e.getReason());
	}

	@Test
	public void connectWriteAndClose() throws Exception {
		ZLogstream ls = open("CONN");
		long before = (System.currentTimeMillis() + 2208988800000L) * 1000 << 12;
		long[] ids = write(ls, "first", "second");
		long gmt = ls.getTimestamp();
		assertTrue(ids[0] != 0 && ids[1] != ids[0]);
		assertTrue(gmt - before >= 0 && gmt - before < (5000000L << 12)); // unsigned TOD
		assertTrue(ls.isGMT());
		ls.setGMT(false);
		long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) * 1000L << 12;
		assertEquals(gmt + offset, ls.getTimestamp());
		assertEquals(65532, ls.getMaxBlockLength());
		assertEquals(16, ls.getToken().length);
		assertEquals("ZLogstream(\"" + ls.getName() + "\")", ls.toString());

		ZLogstream ro = new ZLogstream(ls.getName(), true);
		assertThrows(IllegalStateException.class, () -> ro.write(new byte[1], 0, 1, true));
		assertEquals("first", next(ro, true));
		ro.close();

		ls.close();
		assertTrue(ls.isClosed() && !ls.isOpen());
		assertNull(ls.getToken());
		assertTrue(ls.toString().endsWith(", (closed))"));
		assertThrows(IllegalStateException.class, () -> ls.getBlockID());
		ls.reconnect();
		assertTrue(ls.isOpen());
		write(ls, "third");
		assertEquals("third", next(ls, false));
		ls.close();
	}

	@Test
	public void browseAndRead() throws Exception {
		ZLogstream ls = open("BROWSE");
		assertEquals(-1, ls.readCursor(new byte[10], 0, true));
		assertReason(0x0846, () -> ls.browseStart(true, true));
		long[] ids = write(ls, "a", "b", "c");
		long[] ts = new long[3];
		byte[] rec = new byte[20];

		ls.browseStart(true, true);
		assertThrows(IllegalStateException.class, () -> ls.browseStart(true, false));
		for (int i = 0; i < 3; i++) {
			assertEquals("abc".substring(i, i + 1), next(ls, true));
			assertEquals(20, ls.getLastRecordRead(rec, 0));
			ByteBuffer bb = ByteBuffer.wrap(rec);
			assertEquals(ids[i], bb.getLong());
			ts[i] = bb.getLong();
			assertEquals(1, bb.getInt());
		}
		assertNull(next(ls, true));
		ls.browseEnd();
		assertFalse(ls.hasBrowseSession());

		ls.browseStart(false, false);
		assertEquals("c", next(ls, false));
		assertEquals("b", next(ls, false));
		assertEquals("a", next(ls, false));
		assertNull(next(ls, false));
		ls.browseEnd();

		ls.browseStartSearch(true, ts[1]);
		assertEquals("b", next(ls, true));
		assertEquals("c", next(ls, true));
		ls.browseEnd();
		ls.browseStartBlockID(true, ids[1]);
		assertEquals("b", next(ls, false));
		assertEquals("a", next(ls, false));
		ls.browseEnd();
		assertReason(0x0804, () -> ls.browseStartBlockID(true, ids[2] + 1));

		byte[] buf = new byte[8];
		assertEquals(1, ls.readBlockID(ids[1], buf, 3));
		assertEquals('b', buf[3]);
		assertEquals("c", next(ls, true));
		assertEquals(1, ls.readSearch(ts[0], buf, 0));
		assertEquals('a', buf[0]);
		assertReason(0x0804, () -> ls.readBlockID(ids[2] + 1, buf, 0));
		assertReason(0x0804, () -> ls.readSearch(ts[2] + 1, buf, 0));
		ls.close();
	}

	@Test
	public void deleteRangeAndAll() throws Exception {
		ZLogstream ls = open("DELETE");
		long[] ids = write(ls, "a", "b", "c");
		ls.deleteRange(ids[1]);
		assertEquals("b", next(ls, true));
		ls.browseEnd();
		ls.browseStart(false, true);
		assertEquals("a", next(ls, true));
		ls.browseEnd();
		assertReason(0x0804, () -> ls.deleteRange(ids[2] + 1));

		ls.deleteAll();
		assertEquals(-1, ls.readCursor(new byte[1], 0, true));
		write(ls, "d");
		assertEquals("d", next(ls, false));
		ls.close();
	}

	@Test
	public void streamsWriteAndReadSeparatedBlocks() throws Exception {
		ZLogstream ls = open("STREAMS");
		PrintStream ps = ls.getPrintStream("IBM-1047", true);
		ps.println("line one");
		ps.print("line two");
		ps.flush();
		OutputStream os = ls.getOutputStream(false);
		os.write(new byte[] { 'x', 0x15, 0x15, 'y', 'z' });
		assertEquals("\0", next(ls, false));
		assertEquals("x", next(ls, false));
		ls.browseEnd();
		os.flush();
		assertEquals("yz", next(ls, false));
		ls.browseEnd();

		InputStream in = ls.getInputStream();
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[3];
		int n;
		while ((n = in.read(buf)) > 0)
			sb.append(new String(buf, 0, n, "ISO-8859-1"));
		String one = new String("line one".getBytes("IBM-1047"), "ISO-8859-1");
		String two = new String("line two".getBytes("IBM-1047"), "ISO-8859-1");
		assertEquals(one + "\u0015" + two + "\u0015x\u0015\u0000\u0015yz\u0015", sb.toString());
		in.close();
		assertTrue(ls.isClosed());
	}

	@Test
	public void writeOnEndedThreadsConnectionReconnects() throws Exception {
		ZLogstream[] made = new ZLogstream[1];
		Thread t = new Thread(() -> {
			try {
				made[0] = open("RETRY");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join();
		ZLogstream ls = made[0];
		ls.setWriteRetryCount(0);
		ZLogstreamException e = assertThrows(ZLogstreamException.class, () -> write(ls, "lost"));
		assertTrue(e.isTokenInvalidError());
		assertReason(0x082D, () -> ls.browseStart(true, true));

		ls.setWriteRetryCount(1);
		write(ls, "kept");
		assertEquals("kept", next(ls, true));
		assertNull(next(ls, true));
		ls.close();
	}
}
