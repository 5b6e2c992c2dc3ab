package com.seltelio.dnsdir.listeners;

import com.seltelio.dnsdir.handlers.DnsPacketHandler;
import com.seltelio.dnsdir.handlers.IpPacketHandler;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.ErrorEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.util.ip.IpAddress;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Tcp;
import com.hp.util.pkt.Udp;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A packet listener registered as a packet director that hands DNS packets
 * to the DNS packet handler.
 * 
 */
public class PacketListener implements SequencedPacketListener {

    /**
     * Volatile because init sets it and the controller's callback threads read it later.
     */
    private volatile ControllerService mControllerService;

    /** Slf4j Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(PacketListener.class);

    private DnsPacketHandler dnsPacketHandler = null;
    private IpPacketHandler ipPacketHandler = null;

    /**
     * Static, so every instance shares one altitude. Each rejected registration in startUp lowers
     * it by one, and it keeps the last value tried.
     */
    private static int preferred_altitude = 0;

    /**
     * Initialization method.
     * @param controllerService the controller service.
     * @param altitude The altitude to use when registering as a PacketDirector.
     */
    public void init(final ControllerService controllerService, final int altitude) {

        if (DnsPacketHandler.DEBUGMODE > 0) {
            LOG.info("dnsdir: PacketListener: init()");
        }
        this.mControllerService = controllerService;
        PacketListener.preferred_altitude = altitude;
    }

    /**
     * Start-up method; registers this packet listener with the controller.
     */
    public void startUp() {

        if (DnsPacketHandler.DEBUGMODE > 0) {
            LOG.info("dnsdir: PacketListener: startUp()");
        }

        // Handlers are created here rather than in init, so toString and toCsv only work after
        // startUp.
        dnsPacketHandler = new DnsPacketHandler(mControllerService);
        ipPacketHandler = new IpPacketHandler(mControllerService);

        // Register as a sequenced packet listener with a packet director role.
        // Register for DNS and UDP packets.
        final Set<ProtocolId> protocols = new HashSet<ProtocolId>();
        protocols.add(ProtocolId.DNS);
        protocols.add(ProtocolId.UDP);

        // At most five attempts, at altitude, altitude-1 and so on down to altitude-4. Success on
        // the first try leaves retry at 1.
        int retry = 0;

        // On a rejected altitude, retry one altitude lower.
        while (retry++ < 5) {
            try {
                mControllerService
                        .addPacketListener(PacketListener.this, PacketListenerRole.DIRECTOR, preferred_altitude, protocols);
                break;
            } catch (final IllegalStateException isex) {
                LOG.warn("dnsdir: PacketListener: altitude {} may be already in use", preferred_altitude);
                preferred_altitude--;
            }
        }

        // retry reaches 6 only when all five attempts failed. Success on the fifth attempt leaves
        // it at 5.
        if (retry > 5) {
            // Failed to register. Give up.
            LOG.warn("dnsdir: PacketListener: unable to register packet listener");

        }

    }

    /**
     * Stops this packet listener.
     */
    public void shutDown() {

        if (DnsPacketHandler.DEBUGMODE > 0) {
            LOG.info("dnsdir: PacketListener: shutDown()");
        }
        mControllerService.removePacketListener(PacketListener.this);
    }

    @Override
    public String toString() {

    	return dnsPacketHandler.toString();

    }

    public String toCsv() {

    	return dnsPacketHandler.toCsv();

    }

    /**
     * Event handler for packet-in messages. DNS packets are passed to the
     * DNS packet handler.
     *
     * @param messageContext message packet context
     */
    @Override
    public void event(final MessageContext messageContext) {

        DataPathId dpid = messageContext.srcEvent().dpid();

        if (DnsPacketHandler.DEBUGMODE > 0) {
            LOG.info("dnsdir: PacketListener event on {}", dpid.toString());
        }

        // If the message has already been handled by someone, do nothing else.
        if (messageContext.isHandled()) {
            if (DnsPacketHandler.DEBUGMODE > 0) {
                LOG.info("dnsdir: PacketListener event already handled");
            }
            return;
        }

        // Convert the raw packet-in data to a decoded packet.
        OfmPacketIn ofPacketIn = (OfmPacketIn) messageContext.srcEvent().msg();

        Packet packetInData = Codec.decodeEthernet(ofPacketIn.getData());

        // Non-IP packets pass through untouched.
        Ip ip = packetInData.get(ProtocolId.IP);
        if (ip != null) {
            IpAddress dst = ip.dstAddr();
            IpAddress src = ip.srcAddr();

            // Ports stay 0 when the packet has neither a UDP nor a TCP layer.
            int dstport = 0;
            int srcport = 0;

            Udp udp = packetInData.get(ProtocolId.UDP);
            if (udp != null) {
                dstport = udp.dstPort().getNumber();
                srcport = udp.srcPort().getNumber();
                if (DnsPacketHandler.DEBUGMODE > 0) {
                    LOG.info("dnsdir: PacketListener: UDP: src={}:{}  dst = {}:{}", src, srcport, dst, dstport);
                }

            }

            // TCP is read after UDP, so if both layers were present the TCP ports would win.
            Tcp tcp = packetInData.get(ProtocolId.TCP);
            if (tcp != null) {
                dstport = tcp.dstPort().getNumber();
                srcport = tcp.srcPort().getNumber();
                if (DnsPacketHandler.DEBUGMODE > 0) {
                    LOG.info("dnsdir: PacketListener: TCP: src={}:{}  dst = {}:{}", src, srcport, dst, dstport);
                }

            }


            // A packet is treated as DNS if it decoded with a DNS layer, or its destination port
            // is 53, or its source port equals PREFERRED_DNS_PORT.
            if (packetInData.has(ProtocolId.DNS) ||
                dstport == DnsPacketHandler.STANDARD_DNS_PORT ||
                srcport == DnsPacketHandler.PREFERRED_DNS_PORT) {

                if (DnsPacketHandler.DEBUGMODE > 0) {
                    LOG.info("dnsdir: PacketListener: DNS packet");
                }
                try {
                    // A true result blocks this context's packet-out.
                    if (dnsPacketHandler.handlePacket(messageContext, packetInData)) {
                        messageContext.packetOut().block();
                    }
                } catch (Exception e) {
                    LOG.info("PacketListener: exception: {}", e);
                }
            }
        }
    }

    /**
     * Event handler for errors.
     *
     * @param errorEvent notification of an error
     */
    @Override
    public void errorEvent(final ErrorEvent errorEvent) {
    }

}
