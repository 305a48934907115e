/*
 * Exercises WLM work units: creating an enclave from a classification, running code joined to it
 * on the current or another thread, explicit join and leave, and deletion. The no-argument
 * WorkUnit reports the calling thread's current enclave and fails with errno 121 when the thread
 * has none, and the tests use this to check whether a thread is joined.
 */
package com.ibm.jzos.wlm;

import static org.junit.Assert.*;

import com.ibm.jzos.ErrnoException;
import org.junit.Test;

public class WorkUnitTest {

    private static ServerClassification sc() {
        return new ServerClassification("JZOSTEST", "JZOSTEST", "JZOS", "");
    }

    private static void assertErrno(int errno, Runnable r) {
        try {
            r.run();
            fail("no ErrnoException");
        } catch (ErrnoException e) {
            assertEquals(errno, e.getErrno());
        }
    }

    private static void assertIllegalState(Runnable r) {
        try {
            r.run();
            fail("no IllegalStateException");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void createAndRun() throws Exception {
        WorkUnit wu = new WorkUnit(sc(), "SIMUL");
        long token = wu.getEnclaveToken();
        long[] seen = new long[2];
        // Both the inline run and the wrapped Runnable on a new thread see the creator's enclave
        // token.
        wu.run(() -> seen[0] = new WorkUnit().getEnclaveToken());
        Thread t = new Thread(wu.wrap(() -> seen[1] = new WorkUnit().getEnclaveToken()));
        t.start();
        t.join();
        assertEquals(token, seen[0]);
        assertEquals(token, seen[1]);
        assertErrno(121, WorkUnit::new); // run left the enclave
        wu.delete();
        assertTrue(wu.isDeleted());
    }

    @Test
    public void joinAndLeave() {
        WorkUnit wu = new WorkUnit(sc(), "JOIN");
        wu.join();
        assertEquals(wu.getEnclaveToken(), new WorkUnit().getEnclaveToken());
        wu.leave();
        assertErrno(121, wu::leave);
        assertErrno(121, WorkUnit::new);
        wu.delete();
        assertTrue(wu.isDeleted());
        assertIllegalState(wu::join);
        assertIllegalState(wu::leave);
        assertIllegalState(wu::getEnclaveToken);
    }

    @Test
    public void invalidHandlesAndTokens() {
        ServerClassification bad = sc();
        // A zero handle makes creation fail with errno 121.
        bad.hCda = 0;
        assertErrno(121, () -> new WorkUnit(bad, "BAD"));

        WorkUnit a = new WorkUnit(sc(), "A");
        WorkUnit b = new WorkUnit(sc(), "B");
        assertNotEquals(a.getEnclaveToken(), b.getEnclaveToken());
        a.join();
        // Captures a's token while joined, to try joining it again after a is deleted.
        WorkUnit copy = new WorkUnit();
        // A thread joined to one enclave can neither join nor leave another.
        assertErrno(121, b::join);     // already joined to a
        assertErrno(121, b::leave);    // joined to a, not b
        a.delete();                    // leaves a for this thread
        assertErrno(121, WorkUnit::new);
        assertErrno(121, copy::join);  // token of a deleted enclave
        b.run(() -> assertEquals(b.getEnclaveToken(), new WorkUnit().getEnclaveToken()));
        b.delete();
    }
}
