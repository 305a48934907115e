package com.ibm.jzos.wlm;

import com.ibm.jzos.ErrnoException;
import com.ibm.jzos.JzosPermission;
import com.ibm.jzos.ZUtil;

/**
 * Provides methods for creating an enclave and a work unit to measure the work
 * performed in that enclave. To capture the work performed within the enclave,
 * code must be "joined" to the work unit for that enclave.
 * <p>
 * The application must be granted the "WorkloadManager" JzosPermission to use
 * the services defined in this class to submit work to WLM.
 * <p>
 * The {@link #run(Runnable)} method is used to capture work as part of a work
 * unit. The supplied Runnable is "joined" to the work unit and the
 * {@link Runnable#run()} method of the Runnable is called.
 * <p>
 * The following example submits work to WLM.
 * <p>
 * <code>
    ServerClassification sc = new ServerClassification(&quot;JZOSTEST&quot;,  //Subsystem Type
                                              &quot;JZOSTEST&quot;, //Subsystem Instance
                                              &quot;JZOS&quot;,     //Procedure Name
                                              &quot;&quot;);        //Number
                                              
   WorkUnit wu = new WorkUnit(sc,           //Server Classification
                              &quot;SIMUL&quot;);   //User Defined Function Name
   // Code to populate runnable is not shown.
   Runnable runnable = new ...;
   wu.run(runnable);
   wu.delete();
   </code>
 */
public class WorkUnit {

    private long enclaveToken;

    static {
        ZUtil.touch();
    }

    /**
     * This constructor obtains the WLM token using an existing work unit.
     * 
     * @throws ErrnoException
     */
    public WorkUnit() throws ErrnoException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(new JzosPermission("WorkloadManager"));
        this.enclaveToken = continueWorkUnit();
    }

    /**
     * This constructor creates a new enclave token using the z/OS time-of-day
     * clock.
     * 
     * @param scInfo
     *            the serverClassification of the newly created enclave.
     * @param userDR
     *            the function name of the newly created enclave.
     */
    public WorkUnit(ServerClassification scInfo, String userDR) {
        this(scInfo, ZUtil.getTodClock(), userDR);
    }

    /**
     * This constructor creates a new enclave token using a provided z/OS
     * time-of-day (TOD) clock value, which is used as the arrival time for the
     * enclave.
     * 
     * @param scInfo
     *            the serverClassification of the newly created enclave.
     * @param arrivalTime
     *            the time that is used to mark the arrival time for the newly
     *            created enclave.
     * @param userDR
     *            the function name of the newly created enclave.
     */
    public WorkUnit(ServerClassification scInfo, byte[] arrivalTime,
            String userDR) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(new JzosPermission("WorkloadManager"));
        this.enclaveToken = createWorkUnit(scInfo.hCda, arrivalTime, userDR);
    }

    /**
     * The stack represented by the work unit running the provided Runnable is
     * added to the enclave tracked by this work unit.
     * <p>
     * This method is syntactic sugar for performing the following:
     * <p>
     * <code>
     *     <br>workUnit.join();
     *     <br>try {
     *     <br>&nbsp;&nbsp;r.run();
     *     <br>} finally {
     *     <br>&nbsp;&nbsp;workUnit.leave();
     *     <br>}
     * </code>
     * 
     * @param r
     *            the Runnable that will run as part of this enclave.
     * @throws ErrnoException
     */
    public void run(Runnable r) throws ErrnoException {
        join();
        try {
            r.run();
        } finally {
            leave();
        }
    }

    /**
     * Returns a new runnable that wraps the provided runnable by executing the
     * provided runnable using {@link #run(Runnable)}.
     * 
     * @param runnable
     *            runnable that will be wrapped
     * @return a runnable that wraps the provided runnable.
     */
    public Runnable wrap(final Runnable runnable) {
        return new Runnable() {
            public void run() {
                WorkUnit.this.run(runnable);
            }
        };
    }

    /**
     * The stack represented by the work unit is added to the enclave tracked by
     * this work unit.
     * 
     * @throws ErrnoException
     * @throws IllegalStateException
     *             If this work unit has been deleted.
     */
    public void join() throws ErrnoException {
        checkNotDeleted();
        joinWorkUnit(this.enclaveToken);
    }

    /**
     * The stack represented by the work unit is removed from the enclave
     * tracked by this work unit.
     * 
     * @throws ErrnoException
     * @throws IllegalStateException
     *             If this work unit has been deleted.
     */
    public void leave() throws ErrnoException {
        checkNotDeleted();
        leaveWorkUnit(this.enclaveToken);
    }

    /**
     * The enclave tracked by this work unit is deleted. Once deleted this work
     * unit can no longer be used, and the enclave token is 0.
     * 
     * @throws ErrnoException
     */
    public void delete() throws ErrnoException {
        if (!isDeleted()) {
            deleteWorkUnit(this.enclaveToken);
            this.enclaveToken = 0;
        }
    }

    /**
     * Indicates if this work unit is deleted. This will return true if
     * {@link #delete()} has been called, false otherwise.
     * 
     * @return true if this work unit has been deleted.
     */
    public boolean isDeleted() {
        return this.enclaveToken == 0;
    }

    /**
     * Returns the enclave token used by the underlying WLM api to represent
     * this work unit.
     * 
     * @return the enclave token for this work unit.
     * @throws IllegalStateException
     *             If this work unit has been deleted.
     */
    public long getEnclaveToken() {
        checkNotDeleted();
        return enclaveToken;
    }

    private void checkNotDeleted() {
        if (isDeleted())
            throw new IllegalStateException("WorkUnit has been deleted");
    }

    private native long continueWorkUnit() throws ErrnoException;

    private native void joinWorkUnit(long enclaveToken) throws ErrnoException;

    private native void leaveWorkUnit(long enclaveToken) throws ErrnoException;

    private native void deleteWorkUnit(long enclaveToken) throws ErrnoException;

    private native long createWorkUnit(long hCda, byte[] arrivalTime,
            String userDR) throws ErrnoException;

}
