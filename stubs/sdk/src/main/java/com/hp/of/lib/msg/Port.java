// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.msg;

import com.hp.util.ip.BigPortNumber;

/** Reserved OpenFlow ports. */
public final class Port {
    public static final BigPortNumber NORMAL = BigPortNumber.valueOf(0xFFFFFFFAL);
    public static final BigPortNumber FLOOD = BigPortNumber.valueOf(0xFFFFFFFBL);
    public static final BigPortNumber CONTROLLER = BigPortNumber.valueOf(0xFFFFFFFDL);

    private Port() {
    }

    /** The reserved port's name, or the port number. */
    public static String label(BigPortNumber port) {
        return port.equals(NORMAL) ? "NORMAL" : port.equals(FLOOD) ? "FLOOD"
                : port.equals(CONTROLLER) ? "CONTROLLER" : port.toString();
    }
}
