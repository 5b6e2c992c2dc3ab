// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.BigPortNumber;

public class OfmPacketIn extends OpenflowMessage {
    private final BigPortNumber inPort;
    private final byte[] data;

    public OfmPacketIn(ProtocolVersion version, BigPortNumber inPort, byte[] data) {
        super(version);
        this.inPort = inPort;
        this.data = data.clone();
    }

    public BigPortNumber getInPort() {
        return inPort;
    }

    public byte[] getData() {
        return data.clone();
    }
}
