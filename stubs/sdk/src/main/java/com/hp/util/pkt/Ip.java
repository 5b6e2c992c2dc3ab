// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.pkt;

import com.hp.util.ip.IpAddress;

/** An IPv4 header. */
public record Ip(IpAddress srcAddr, IpAddress dstAddr) implements Protocol {
    @Override
    public ProtocolId id() {
        return ProtocolId.IP;
    }
}
