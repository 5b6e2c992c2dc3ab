// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.pkt;

import com.hp.util.ip.MacAddress;

public record Ethernet(MacAddress srcAddr) implements Protocol {
    @Override
    public ProtocolId id() {
        return ProtocolId.ETHERNET;
    }
}
