// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.msg;

public enum MessageType {
    FLOW_MOD, PACKET_OUT
}
