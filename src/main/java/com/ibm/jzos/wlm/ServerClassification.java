package com.ibm.jzos.wlm;

import com.ibm.jzos.ZUtil;

/**
 * The classification of work for WLM, given when an enclave is created (see WorkUnit).
 */
public class ServerClassification {

    static {
        ZUtil.touch();
    }

    /** Handle of the native classification data area */
    long hCda;

    /**
     * @param subsystemType
     *            the subsystem type
     * @param subsystemInstance
     *            the subsystem instance
     * @param procedureName
     *            the procedure name
     * @param number
     *            the number
     */
    public ServerClassification(String subsystemType, String subsystemInstance,
            String procedureName, String number) {
        hCda = createClassification(subsystemType, subsystemInstance, procedureName, number);
    }

    private native long createClassification(String subsystemType, String subsystemInstance,
            String procedureName, String number);
}
