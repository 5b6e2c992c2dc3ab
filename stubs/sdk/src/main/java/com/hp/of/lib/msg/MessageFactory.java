// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

public final class MessageFactory {
    private MessageFactory() {
    }

    /** A mutable message of the given type. */
    public static OpenflowMessage create(ProtocolVersion version, MessageType type) {
        switch (type) {
            case FLOW_MOD:
                return new OfmMutableFlowMod(version);
            case PACKET_OUT:
                return new OfmMutablePacketOut(version);
            default:
                throw new IllegalArgumentException("cannot create " + type);
        }
    }
}
