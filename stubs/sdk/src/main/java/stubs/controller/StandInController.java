// Stand-in for the SDN controller, which cannot be had here: it holds datapaths, registers
// listeners, delivers packet-ins and keeps (and prints) every message the app sends.
package stubs.controller;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.DataPathEvent;
import com.hp.of.ctl.DataPathListener;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.OpenflowEventType;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.pkt.ProtocolId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInController implements ControllerService {

    private record Registration(SequencedPacketListener listener, PacketListenerRole role, int altitude) {
    }

    private final Map<DataPathId, DataPathInfo> datapaths = new ConcurrentHashMap<>();
    private final Map<DataPathId, ProtocolVersion> versions = new ConcurrentHashMap<>();
    private final List<DataPathListener> dataPathListeners = new CopyOnWriteArrayList<>();
    private final List<Registration> packetListeners = new CopyOnWriteArrayList<>();
    private final Map<DataPathId, List<OpenflowMessage>> sent = new ConcurrentHashMap<>();

    /** A datapath that is already connected, as at start: no events are fired. */
    public void addDataPath(DataPathInfo info, ProtocolVersion version) {
        datapaths.put(info.dpid(), info);
        versions.put(info.dpid(), version);
    }

    /** A datapath connects: DATAPATH_CONNECTED, then DATAPATH_READY. */
    public void connect(DataPathInfo info, ProtocolVersion version) {
        addDataPath(info, version);
        fire(OpenflowEventType.DATAPATH_CONNECTED, info.dpid());
        fire(OpenflowEventType.DATAPATH_READY, info.dpid());
    }

    /** A datapath disconnects: DATAPATH_DISCONNECTED is fired while its info is still known. */
    public void disconnect(DataPathId dpid) {
        versionOf(dpid);
        fire(OpenflowEventType.DATAPATH_DISCONNECTED, dpid);
        datapaths.remove(dpid);
        versions.remove(dpid);
    }

    private void fire(OpenflowEventType type, DataPathId dpid) {
        DataPathEvent event = new DataPathEvent(type, dpid, versions.get(dpid));
        for (DataPathListener listener : dataPathListeners) {
            listener.event(event);
        }
    }

    /** Delivers a packet-in to the packet listeners, highest altitude first; returns whether its packet-out was blocked. */
    public boolean packetIn(DataPathId dpid, BigPortNumber inPort, byte[] frame) {
        MessageContext context = new MessageContext(
                new MessageEvent(dpid, new OfmPacketIn(versionOf(dpid), inPort, frame)));
        List<Registration> ordered = new ArrayList<>(packetListeners);
        ordered.sort(Comparator.comparingInt(Registration::altitude).reversed());
        for (Registration r : ordered) {
            r.listener().event(context);
        }
        return context.packetOut().isBlocked();
    }

    /** Every message sent to the datapath, in order. */
    public List<OpenflowMessage> sent(DataPathId dpid) {
        return List.copyOf(sent.getOrDefault(dpid, List.of()));
    }

    @Override
    public Set<DataPathInfo> getAllDataPathInfo() {
        return new HashSet<>(datapaths.values());
    }

    @Override
    public DataPathInfo getDataPathInfo(DataPathId dpid) {
        DataPathInfo info = datapaths.get(dpid);
        if (info == null) {
            throw new NotFoundException("no datapath " + dpid);
        }
        return info;
    }

    @Override
    public ProtocolVersion versionOf(DataPathId dpid) {
        return versions.get(getDataPathInfo(dpid).dpid());
    }

    @Override
    public void sendFlowMod(OfmFlowMod flowMod, DataPathId dpid) {
        send(flowMod, dpid);
    }

    @Override
    public void send(OpenflowMessage message, DataPathId dpid) {
        getDataPathInfo(dpid);
        sent.computeIfAbsent(dpid, d -> new CopyOnWriteArrayList<>()).add(message);
        System.out.println(dpid + " <- " + message);
    }

    @Override
    public void addPacketListener(SequencedPacketListener listener, PacketListenerRole role, int altitude,
            Set<ProtocolId> interest) {
        for (Registration r : packetListeners) {
            if (role == PacketListenerRole.DIRECTOR && r.role() == role && r.altitude() == altitude) {
                throw new IllegalStateException("DIRECTOR altitude " + altitude + " is taken");
            }
        }
        packetListeners.add(new Registration(listener, role, altitude));
    }

    @Override
    public void removePacketListener(SequencedPacketListener listener) {
        packetListeners.removeIf(r -> r.listener() == listener);
    }

    @Override
    public void addDataPathListener(DataPathListener listener) {
        dataPathListeners.add(listener);
    }

    @Override
    public void removeDataPathListener(DataPathListener listener) {
        dataPathListeners.remove(listener);
    }
}
