// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.pkt;

/** A payload that was not decoded further. */
public record UnknownProtocol(byte[] bytes) implements Protocol {
    @Override
    public ProtocolId id() {
        return ProtocolId.UNKNOWN;
    }
}
