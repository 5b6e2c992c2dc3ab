// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.ctl;

import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.util.pkt.ProtocolId;

import java.util.Set;

public interface ControllerService {
    Set<DataPathInfo> getAllDataPathInfo();

    /** Throws NotFoundException for a datapath that is not connected. */
    DataPathInfo getDataPathInfo(DataPathId dpid);

    ProtocolVersion versionOf(DataPathId dpid);

    void sendFlowMod(OfmFlowMod flowMod, DataPathId dpid);

    void send(OpenflowMessage message, DataPathId dpid);

    /** Throws IllegalStateException when a DIRECTOR altitude is already taken. */
    void addPacketListener(SequencedPacketListener listener, PacketListenerRole role, int altitude,
            Set<ProtocolId> interest);

    void removePacketListener(SequencedPacketListener listener);

    void addDataPathListener(DataPathListener listener);

    void removeDataPathListener(DataPathListener listener);
}
