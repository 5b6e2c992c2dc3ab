// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.instr.Action;
import com.hp.util.ip.BigPortNumber;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class OfmPacketOut extends OpenflowMessage {
    protected BufferId bufferId;
    protected BigPortNumber inPort;
    protected List<Action> actions = new ArrayList<>();
    protected byte[] data = new byte[0];

    OfmPacketOut(ProtocolVersion version) {
        super(version);
    }

    OfmPacketOut(OfmPacketOut o) {
        this(o.version);
        bufferId = o.bufferId;
        inPort = o.inPort;
        actions = List.copyOf(o.actions);
        data = o.data.clone();
    }

    @Override
    public String toString() {
        return "PACKET_OUT{buffer=" + bufferId + ",in_port=" + (inPort == null ? "-" : Port.label(inPort))
                + ",actions=" + actions + ",data=" + HexFormat.of().formatHex(data) + "}";
    }
}
