// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.ctl.pkt;

import com.hp.of.ctl.MessageEvent;
import com.hp.of.lib.msg.OfmPacketIn;

/** One packet-in as it passes the packet listeners. */
public class MessageContext {
    private final MessageEvent srcEvent;
    private final PacketOut packetOut = new PacketOut();

    public MessageContext(MessageEvent srcEvent) {
        this.srcEvent = srcEvent;
    }

    public MessageEvent srcEvent() {
        return srcEvent;
    }

    public OfmPacketIn getPacketIn() {
        return (OfmPacketIn) srcEvent.msg();
    }

    public PacketOut packetOut() {
        return packetOut;
    }

    /** A packet-in is handled once a listener has blocked its packet-out. */
    public boolean isHandled() {
        return packetOut.isBlocked();
    }
}
