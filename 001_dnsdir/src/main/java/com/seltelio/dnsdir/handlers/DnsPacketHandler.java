package com.seltelio.dnsdir.handlers;

import com.seltelio.dnsdir.impl.DnsDirectorManager;
import com.seltelio.dnsdir.listeners.SwitchListener;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.OfmMutablePacketOut;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.pkt.Dns;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Udp;
import com.hp.util.pkt.UnknownProtocol;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DNS Packet Handler responsible for all DNS snooping and packet rewrites.
 *
 */
public class DnsPacketHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DnsPacketHandler.class);
    public static final int STANDARD_DNS_PORT = 53;

    public static short DEBUGMODE = 0; // debug (higher value --> more verbose)
    public static String DATAPATH_IDS = "";
    public static short IP_FLOW_TIMEOUT = 0; // idle timeout in seconds (0=use hard timeout only)
    public static String PREFERRED_DNS_SERVER = "0.0.0.0"; // TO-DO overwrite via config if necessary
    public static int PREFERRED_DNS_PORT = STANDARD_DNS_PORT;
    public static int DNS_FLOW_PRIORITY = 0xA4D9;
    public static long cookie = 0xA4EC100B;

    public static final long DNS_SERVER_PORT = 9437185L; // 0x900001

    /**
     * Static, so these snapshots are shared by every handler instance and keyed by datapath.
     */
    public static final Map<DataPathId, MacAddress> macstore = new ConcurrentHashMap<>(); // store known DNS src Mac by
                                                                                          // DP
    public static final Map<DataPathId, BigPortNumber> bpnstore = new ConcurrentHashMap<>(); // store known DNS src Port
                                                                                             // by DP

    private ControllerService mControllerService;
    private DNSRequestMapper requestMapper;
    private DNSServerMapper dnsServerMapper;

    @Override
    public String toString() {
        return requestMapper.toString();
    }

    public String toCsv() {
        return requestMapper.toCsv();
    }

    public DnsPacketHandler(ControllerService controllerservice) {
        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: DnsPacketHandler created");
        }
        mControllerService = controllerservice;
        requestMapper = new DNSRequestMapper();
        // The server address is built once here from the static config, so later changes to
        // PREFERRED_DNS_SERVER do not reach this handler. PREFERRED_DNS_PORT, by contrast, is read
        // on each packet.
        dnsServerMapper = new DNSServerMapper(new InetSocketAddress(PREFERRED_DNS_SERVER, PREFERRED_DNS_PORT));
    }

    /**
     * Returns true only when a rewritten packet-out was sent; every other path returns false. The
     * Ethernet, IP and UDP layers are read without checks, so the packet must carry all three.
     */
    public boolean handlePacket(MessageContext context, Packet packet) {
        BigPortNumber dataport = context.getPacketIn().getInPort();
        BigPortNumber DEFAULT_BPN = Port.FLOOD;
        DataPathId dpid = context.srcEvent().dpid();

        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: DnsPacketHandler: handlePacket() on {}", dpid.toString());
        }

        // Track the source MAC address of all DNS server responses passing through this
        // datapath
        Ethernet eth = packet.get(ProtocolId.ETHERNET);
        MacAddress macsrc = eth.srcAddr();

        Ip ip = packet.get(ProtocolId.IP);
        IpAddress intendedDest = ip.dstAddr();
        IpAddress srcAddress = ip.srcAddr();

        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: DnsPacketHandler: intendedDest={}", intendedDest.toString());
        }
        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: DnsPacketHandler: srcAddress={}", srcAddress.toString());
        }

        Udp udp = packet.get(ProtocolId.UDP);
        int srcPort = udp.srcPort().getNumber();
        int dstPort = udp.dstPort().getNumber();
        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: DnsPacketHandler: srcPort={} dstPort={}", srcPort, dstPort);
        }

        InetSocketAddress dnsServer = dnsServerMapper.getDNSServer();
        boolean fromPreferredServer = IpAddress.valueOf(dnsServer.getAddress()).equals(srcAddress);
        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: DnsPacketHandler: Preferred DNS server {} equals? {} = {}",
                    dnsServer.getAddress().getHostAddress(), srcAddress.toString(),
                    fromPreferredServer);
        }
        // Taking the snapshot needs source port 53 and the preferred server as source address; the
        // rewrite branch below checks only ports.
        if (srcPort == STANDARD_DNS_PORT && dstPort != STANDARD_DNS_PORT
                && fromPreferredServer) { // DNS server
                                          // response
            if (DEBUGMODE > 0) {
                LOG.info("dnsdir: DnsPacketHandler: Preferred DNS server response; macsrc={} dataport={} dp={}", macsrc,
                        dataport, dpid.toString());
            }
            // snapshot this server source and port for next packet-outs
            if (!macstore.containsKey(dpid)) {
                // clear initial flows when the first DNS response packet is sourced
                SwitchListener.clearInitialFlows(mControllerService, dpid, SwitchListener.DNS_SERVER_IS_SRC_LEARN);
            }
            // The server's MAC and ingress port are kept per datapath. Later redirected requests
            // can then be addressed to it and sent out of that port instead of flooded.
            macstore.put(dpid, macsrc);
            bpnstore.put(dpid, dataport);
        }
        // Responses are recognised by the preferred port, read from the static field on each
        // packet, while the server address was fixed at construction.
        if (srcPort == PREFERRED_DNS_PORT && dstPort != STANDARD_DNS_PORT) { // DNS server response
            // Lookup original destination...
            UnknownProtocol un = (UnknownProtocol) packet.innermost();
            // TODO: increase reliability: match request & response based on additional
            // criteria
            int id = ((un.bytes()[0] & 0xFF) << 8) + (un.bytes()[1] & 0xFF);
            if (DEBUGMODE > 0) {
                LOG.info("dnsdir: DnsPacketHandler: DNS response from server dns id={}/{}", id,
                        String.format("0x%4s", Integer.toHexString(id)).replace(' ', '0'));
            }
            // The key is server, client address, client port and transaction id, the same values
            // requestMapper.put stored for the redirected request.
            RequestKey requestkey = requestMapper.get(srcAddress, intendedDest, dstPort, id);
            if (requestkey != null) {
                IpAddress origAddress = requestkey.DstOriginal();
                BigPortNumber outport = requestkey.DataPort();
                if (origAddress != null) {
                    if (DEBUGMODE > 0) {
                        LOG.info("dnsdir: DnsPacketHandler: Rewriting {} -> {}", intendedDest.toShortString(),
                                origAddress.toShortString());
                    }
                    // src=true puts the address the client originally queried back as the IP
                    // source and sets the source port to 53. It then sends out of the port the
                    // request arrived on, leaving the MAC as it is.
                    return sendPacketOut(context.getPacketIn(), context.srcEvent().dpid(), origAddress, null, true,
                            outport);
                }
            }
        } else if (dstPort == STANDARD_DNS_PORT
                && packet.has(ProtocolId.DNS)) { // intercept a DNS lookup
            Dns dns = packet.get(ProtocolId.DNS);
            int id = dns.txId();
            // Only the first query is recorded, and the request must carry at least one.
            String queryString = dns.queries()[0].name();
            int queryType = dns.queries()[0].recType().code();
            Dns.OpCode op = dns.opCode();

            if (DEBUGMODE > 0) {
                LOG.info("dnsdir: DnsPacketHandler: DNS request to server dns id={}/{} op={}", id,
                        String.format("0x%4s", Integer.toHexString(id)).replace(' ', '0'), op);
            }
            if (DEBUGMODE > 0) {
                LOG.info("dnsdir: DnsPacketHandler: check {} against default server(s) {}", intendedDest.toString(),
                        dnsServer.getAddress().getHostAddress());
            }

            // every lookup not addressed to the preferred server itself is redirected
            if (!dnsServerMapper.isDNSServer(intendedDest)) {
                IpAddress newDest = IpAddress.valueOf(dnsServer.getAddress());

                // only need to enter cookie information into cache, if:
                // flow hard / aging timeout < cache timeout
                // Otherwise matching response will not make it back to the server!
                // TODO: compile this restriction into a parameter check
                requestMapper.put(newDest, srcAddress, srcPort, id, queryString, queryType, intendedDest, dataport);

                // In the case where requestMapper cache is full,
                // undo cached MAC address for this DNS server.
                if (requestMapper.isCacheFull()) {
                    if (macstore.containsKey(dpid)) {
                        macstore.remove(dpid);
                    }
                    if (bpnstore.containsKey(dpid)) {
                        bpnstore.remove(dpid);
                    }
                    if (DEBUGMODE > 0) {
                        LOG.info("dnsdir: DnsPacketHandler: Resetting Preferred DNS BPN to {}", DEFAULT_BPN.toString());
                    }
                }

                // Without a snapshot the request floods, and the original destination MAC stays in
                // the frame.
                BigPortNumber server_bpn = DEFAULT_BPN;
                MacAddress server_mac = null;
                if (bpnstore.containsKey(dpid)) {
                    server_bpn = bpnstore.get(dpid);
                }
                if (macstore.containsKey(dpid)) {
                    server_mac = macstore.get(dpid);
                }

                if (DEBUGMODE > 0) {
                    LOG.info("dnsdir: DnsPacketHandler: Redirecting to known DNS server {} -> {} via BPN={} mac={} on dp={}",
                            intendedDest.toShortString(), newDest.toShortString(), server_bpn,
                            server_mac != null ? server_mac.toString() : "<null>", dpid.toString());
                }
                return sendPacketOut(context.getPacketIn(), context.srcEvent().dpid(), newDest, server_mac, false,
                        server_bpn);
            }
            if (DEBUGMODE > 0) {
                LOG.info("dnsdir: DnsPacketHandler: forward normally for: {}", intendedDest.toString());
            }
        } else {
            if (DEBUGMODE > 0) {
                LOG.info("dnsdir: DnsPacketHandler: Packet not handled src.port={} dst.port={} ", srcPort, dstPort);
            }
        }
        return false;
    }

    private boolean sendPacketOut(OfmPacketIn pktIn, DataPathId dpid, IpAddress ip, MacAddress mac, boolean src,
            BigPortNumber dataport) {
        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: DnsPacketHandler:sendPacketOut for: {}", ip.toString());
        }

        // Copy of the packet data
        ByteBuffer pktResp = ByteBuffer.allocate(pktIn.getData().length);
        pktResp.put(pktIn.getData());

        // Offsets assume an untagged Ethernet frame and a 20-byte IPv4 header with no options. The
        // destination MAC is bytes 0-5 and the source MAC bytes 6-11, so src=true rewrites the
        // source side of the frame.
        final int MAC_OFFSET = src ? 6 : 0; // dst is the first 6 bytes of packet
        final int IP_PKT_OFFSET = 14; // start of IP header in frame
        final int IP_CHECKSUM_OFFSET = IP_PKT_OFFSET + 10; // 10 bytes into IP packet in wireshark
        // The IPv4 source address sits 12 bytes into the IP header (byte 26) and the destination
        // 16 bytes in (byte 30). A response gets its source replaced, a request its destination.
        final int IP_OFFSET = src ? IP_PKT_OFFSET + 12 : IP_PKT_OFFSET + 12 + 4;
        // The UDP source port is at byte 34 and the destination port at byte 36, right after the
        // 20-byte IP header.
        final int UDP_PORT_OFFSET = src ? IP_PKT_OFFSET + 20 : IP_PKT_OFFSET + 22;

        // A zero UDP checksum means no checksum over IPv4, so it need not be recomputed over the
        // pseudo-header after the address and port change.
        final int UDP_CHECKSUM_OFFSET = IP_PKT_OFFSET + 20 + 6; // 6 bytes into UDP packet in wireshark

        int udpport = src ? STANDARD_DNS_PORT : PREFERRED_DNS_PORT;

        if (mac != null) {
            pktResp.position(MAC_OFFSET);
            pktResp.put(mac.toByteArray());
        }
        pktResp.position(IP_OFFSET);
        pktResp.put(ip.toByteArray());

        pktResp.position(UDP_PORT_OFFSET);
        pktResp.putShort((short) (udpport & 0xFFFF));

        byte[] hdr = new byte[20];
        // The header checksum field must be zero while the header is summed, or the old value
        // would be folded into the new one.
        pktResp.putShort(IP_CHECKSUM_OFFSET, (short) 0);
        pktResp.position(IP_PKT_OFFSET);
        pktResp.get(hdr);
        final short chSum = calculateChecksum(hdr);
        pktResp.putShort(IP_CHECKSUM_OFFSET, chSum);
        pktResp.putShort(UDP_CHECKSUM_OFFSET, (short) 0);

        byte[] pktData = pktResp.array();

        OfmMutablePacketOut pktOut = (OfmMutablePacketOut) MessageFactory.create(ProtocolVersion.V_1_3,
                MessageType.PACKET_OUT);

        Action action = ActionFactory.createAction(ProtocolVersion.V_1_3, ActionType.OUTPUT, dataport, 0xFFFF);
        // The whole rewritten frame travels in the message (NO_BUFFER), sent with the controller
        // as its ingress port.
        pktOut.bufferId(BufferId.NO_BUFFER).inPort(Port.CONTROLLER).addAction(action).data(pktData);

        // The hex dump builds one string per packet and is done only above debug level 1.
        if (DEBUGMODE > 1) {
            String str = "packet: ";
            for (byte bb : pktData)
                str += String.format("%02X ", bb);
            LOG.info("dnsdir: DnsPacketHandler: {}", str);
        }

        try {
            mControllerService.send(pktOut.toImmutable(), dpid);
            if (DEBUGMODE > 0) {
                LOG.info("send packetout success");
            }
            return true;
        } catch (Exception exception) {
            if (DEBUGMODE > 0) {
                LOG.info("send packetout exception: {}", exception);
            }
        }
        return false;
    }

    // TODO: re-use from DnsdirUtil
    private short calculateChecksum(byte[] data) {
        int length = data.length;
        int i = 0;
        long sum = 0;

        while (length > 0) {
            // Sums big-endian 16-bit words; with an odd length the last byte counts as the high
            // half of a zero-padded word.
            sum += (data[i++] & 0x000000FF) << 8; // compute the sum by adding the consecutive 16bit words
            if ((--length) == 0)
                break;
            sum += (data[i++] & 0x000000FF);
            --length;
        }
        // add the carry, twice, as the first fold can carry again
        sum = (sum & 0x0000FFFF) + (sum >> 16);
        return (short) (~((sum & 0x0000FFFF) + (sum >> 16)) & 0x0000FFFF);
    }

    // ***********************************************************************
    // Datapath utility functions
    // ***********************************************************************

    /**
     * Installs a flow to specified IPv4 destination forwarding permit to
     * Forwarding Svcs (via NORMAL).
     *
     */
    // TO-DO eventually subsume this method into GenesisFlow
    public static void installFlow(ControllerService controllerService, IpAddress destination, DataPathId dpid) {

        // TO-DO: put this code by-definition in its own thread
        // No need to wait for the setup to complete, just fire and forget
        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: DnsPacketHandler: setting flow for: {}", destination.toString());
        }
        OfmMutableFlowMod ipDestAllowFlowMod = (OfmMutableFlowMod) MessageFactory.create(ProtocolVersion.V_1_3,
                MessageType.FLOW_MOD);
        MutableMatch match = MatchFactory //
                .createMatch(ProtocolVersion.V_1_3) //
                .addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.ETH_TYPE,
                        EthernetType.IPv4)) //
                .addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.IP_PROTO,
                        IpProtocol.UDP)) //
                .addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.UDP_DST,
                        PortNumber.valueOf(STANDARD_DNS_PORT))) //
                .addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.IPV4_DST,
                        destination));

        // clearFlow uses the same cookie, priority and match for the delete.
        ipDestAllowFlowMod.cookie(cookie) //
                .command(FlowModCommand.ADD) //
                .hardTimeout(DnsDirectorManager.HARD_TIMEOUT) //
                .idleTimeout(IP_FLOW_TIMEOUT) //
                .priority(DNS_FLOW_PRIORITY) //
                .bufferId(BufferId.NO_BUFFER);

        ipDestAllowFlowMod.match((Match) match.toImmutable());

        // normal L2 forwarding... so for push policy, we need by definition to place
        // dns policy in its own table, and mirror the entire other l2 flow set into the
        // table

        InstrMutableAction ins = InstructionFactory.createMutableInstruction(ProtocolVersion.V_1_3,
                InstructionType.APPLY_ACTIONS);
        // Matching DNS traffic to this destination is handed to the switch's normal forwarding.
        Action action = ActionFactory.createAction(ProtocolVersion.V_1_3, ActionType.OUTPUT, Port.NORMAL);
        ins.addAction(action);
        ipDestAllowFlowMod.addInstruction((Instruction) ins.toImmutable());
        // table modification, only applied to HP J9xxx platforms
        DataPathInfo dpInfo = controllerService.getDataPathInfo(dpid);
        String dpManufacturer = dpInfo.manufacturerDescription();
        String dpType = dpInfo.deviceTypeName();

        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: datapathinfo manufacturer = {}", dpManufacturer);
            LOG.info("dnsdir: datapathinfo type = {}", dpType);
        }
        // Table 100 is used only when the manufacturer text contains "HP" and the type name
        // starts with "J9"; otherwise no table is set.
        if (dpManufacturer.contains("HP") && dpType.startsWith("J9")) { 
            ipDestAllowFlowMod.tableId(TableId.valueOf(100));
        }

        if (DEBUGMODE > 0) {
            LOG.info("installIpFlowsForDestination(): setting flow: {} for {}", ipDestAllowFlowMod.toString(), dpid);
        }
        try {
            // Failures are logged and dropped; the caller gets no signal that the flow was not
            // set.
            controllerService.sendFlowMod((OfmFlowMod) ipDestAllowFlowMod.toImmutable(), dpid);
        } catch (Exception e) {
            LOG.info("installFlow(): setting flow exception: {}", e);
        }

    }

    /**
     * Clear a flow for to specified IPv4 destination forwarding permit to Forwarding
     * Svcs (via NORMAL).
     *
     */
    // TO-DO eventually subsume this method into GenesisFlow
    public static void clearFlow(ControllerService controllerService, IpAddress destination, DataPathId dpid) {

        // TO-DO: put this code by-definition in its own thread
        // No need to wait for the setup to complete, just fire and forget
        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: DnsPacketHandler: clear flow for: {}", destination.toString());
        }
        OfmMutableFlowMod ipDestAllowFlowMod = (OfmMutableFlowMod) MessageFactory.create(ProtocolVersion.V_1_3,
                MessageType.FLOW_MOD);
        MutableMatch match = MatchFactory //
                .createMatch(ProtocolVersion.V_1_3) //
                .addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.ETH_TYPE,
                        EthernetType.IPv4)) //
                .addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.IP_PROTO,
                        IpProtocol.UDP)) //
                .addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.UDP_DST,
                        PortNumber.valueOf(STANDARD_DNS_PORT))) //
                .addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.IPV4_DST,
                        destination));

        ipDestAllowFlowMod.cookie(cookie) //
                .command(FlowModCommand.DELETE) //
                .hardTimeout(DnsDirectorManager.HARD_TIMEOUT) //
                .idleTimeout(IP_FLOW_TIMEOUT) //
                .priority(DNS_FLOW_PRIORITY) //
                .bufferId(BufferId.NO_BUFFER);

        ipDestAllowFlowMod.match((Match) match.toImmutable());

        // normal L2 forwarding... so for push policy, we need by definition to place
        // dns policy in its own table, and mirror the entire other l2 flow set into the
        // table

        InstrMutableAction ins = InstructionFactory.createMutableInstruction(ProtocolVersion.V_1_3,
                InstructionType.APPLY_ACTIONS);
        Action action = ActionFactory.createAction(ProtocolVersion.V_1_3, ActionType.OUTPUT, Port.NORMAL);
        ins.addAction(action);
        ipDestAllowFlowMod.addInstruction((Instruction) ins.toImmutable());
        // table modification, only applied to HP J9xxx platforms
        DataPathInfo dpInfo = controllerService.getDataPathInfo(dpid);
        String dpManufacturer = dpInfo.manufacturerDescription();
        String dpType = dpInfo.deviceTypeName();

        if (DEBUGMODE > 0) {
            LOG.info("dnsdir: datapathinfo manufacturer = {}", dpManufacturer);
            LOG.info("dnsdir: datapathinfo type = {}", dpType);
        }
        // The delete has to reach the table the add went into, so this condition has to select the
        // same switches as the one in installFlow.
        if (dpManufacturer.contains("HP") && dpType.startsWith("J9")) {
            ipDestAllowFlowMod.tableId(TableId.valueOf(100));
        }

        if (DEBUGMODE > 0) {
            LOG.info("installIpFlowsForDestination(): clear flow: {} for {}", ipDestAllowFlowMod.toString(), dpid);
        }
        try {
            controllerService.sendFlowMod((OfmFlowMod) ipDestAllowFlowMod.toImmutable(), dpid);
        } catch (Exception e) {
            LOG.info("installFlow(): clear flow exception: {}", e);
        }

    }
}
