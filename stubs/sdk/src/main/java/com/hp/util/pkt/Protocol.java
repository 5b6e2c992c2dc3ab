// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.pkt;

/** One decoded layer of a packet. */
public interface Protocol {
    ProtocolId id();
}
