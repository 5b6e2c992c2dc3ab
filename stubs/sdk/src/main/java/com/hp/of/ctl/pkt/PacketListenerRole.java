// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.ctl.pkt;

/** Listeners are called in this order of roles, higher altitudes first within a role. */
public enum PacketListenerRole {
    ADVISOR, DIRECTOR, OBSERVER
}
