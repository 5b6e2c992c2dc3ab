// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.ctl.pkt;

/** The packet-out that answers a packet-in; a listener may block it. */
public class PacketOut {
    private boolean blocked;

    public void block() {
        blocked = true;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
