// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.ctl.pkt;

public enum PacketListenerRole {
    DIRECTOR
}
