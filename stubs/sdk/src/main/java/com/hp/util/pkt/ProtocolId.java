// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.pkt;

public enum ProtocolId {
    NONE, ETHERNET, IP, UDP, TCP, DNS, UNKNOWN
}
