/*
 * Installs and removes the OpenFlow 1.3 flows that copy DNS-related UDP traffic to the controller
 * on each included switch. startUp registers the listener, and event reacts to datapath changes:
 * when a switch becomes ready it gets three UDP match flows plus the DnsPacketHandler flow for the
 * preferred DNS server, and when it disconnects those are cleared in reverse order. The ports and
 * base priority are static fields written by init and read by the static flow builders, so init
 * must run before any datapath event arrives.
 */
package com.seltelio.dnsdir.listeners;

import static com.hp.of.lib.ProtocolVersion.V_1_3;

import com.seltelio.dnsdir.handlers.DnsPacketHandler;
import com.seltelio.dnsdir.impl.DnsDirectorManager;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.DataPathEvent;
import com.hp.of.ctl.DataPathListener;
import com.hp.of.ctl.QueueEvent;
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
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchListener implements DataPathListener {
    private volatile ControllerService mControllerService;

    /** Slf4j Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(SwitchListener.class);

    /**
     * Base flow priority shared by all instances; each mode constant is subtracted from it.
     */
    private static int priority;

    /**
     * Set only by init. The DNS_SERVER_IS_DEST and DNS_SERVER_IS_SRC_LEARN flows match on srcport,
     * and the DNS_SERVER_IS_SRC flow matches on dstport.
     */
    private static int srcport;
    private static int dstport;

    /**
     * Because the target fields are static, the most recent init call sets the values used by
     * every instance and by every static flow call.
     */
    public void init(final ControllerService controllerService, final int priority, final int dstport, final int srcport) {
        if (DnsPacketHandler.DEBUGMODE > 0) {
            LOG.info("dnsdir: SwitchListener: init()");
        }
        this.mControllerService = controllerService;
        SwitchListener.srcport = srcport;
        SwitchListener.dstport = dstport;
        SwitchListener.priority = priority;
    }

    /**
     * Listener start-up method; registers this data path listener.
     */
    public void startUp() {
        if (DnsPacketHandler.DEBUGMODE > 0) {
            LOG.info("dnsdir: SwitchListener: startUp()");
        }
        // From here on, event and queueEvent receive this controller's datapath notifications.
        mControllerService.addDataPathListener(SwitchListener.this);
    }

    /**
     * Listener shut-down method; unregisters this data path listener.
     */
    public void shutDown() {
        if (DnsPacketHandler.DEBUGMODE > 0) {
            LOG.info("dnsdir: SwitchListener: shutDown()");
        }
        mControllerService.removeDataPathListener(SwitchListener.this);
    }

    /**
     * Each mode picks the match field and doubles as a priority offset. With priority 1000, the
     * three flows get 1000, 999 and 998, so the learn flow, which also matches IPV4_SRC, is
     * installed lowest.
     */
    public static final int DNS_SERVER_IS_DEST = 0;
    public static final int DNS_SERVER_IS_SRC = 1;
    public static final int DNS_SERVER_IS_SRC_LEARN = 2;

    /**
     * Builds one ADD flow for the given mode, which sends matching IPv4 UDP packets to the
     * controller, and pushes it to dpId.
     */
    public static void setInitialFlows(final ControllerService controllerService, final DataPathId dpId, final int src_mode) {
    	if (DnsPacketHandler.DEBUGMODE > 0) {
    		LOG.info("dnsdir: SwitchListener: setInitialFlows() for {}", dpId.toString());
    	}

    	// These starting values are overwritten by every valid case, and an unknown mode returns
    	// before any message is built.
    	OxmBasicFieldType fieldType = OxmBasicFieldType.UDP_DST;
    	PortNumber portnumber = PortNumber.valueOf(srcport);
    	IpAddress srcIp = null;

    	switch(src_mode) {
    	case DNS_SERVER_IS_DEST:
    		fieldType = OxmBasicFieldType.UDP_DST;
    		portnumber = PortNumber.valueOf(srcport);
    		break;
    	case DNS_SERVER_IS_SRC:
    		fieldType = OxmBasicFieldType.UDP_SRC;
    		portnumber = PortNumber.valueOf(dstport);
    		break;
    	case DNS_SERVER_IS_SRC_LEARN:
    		fieldType = OxmBasicFieldType.UDP_SRC;
    		portnumber = PortNumber.valueOf(srcport);
    		// Only the learn mode narrows the match to packets sent from the preferred DNS
    		// server's address.
    		srcIp = IpAddress.valueOf(DnsPacketHandler.PREFERRED_DNS_SERVER);
    		break;
    	default:
    		LOG.warn("dnsdir: SwitchListener: setInitialFlows() unknown mode: {}", src_mode);
    		return;
    	}

        OfmMutableFlowMod flowMod = (OfmMutableFlowMod)MessageFactory.create(V_1_3, MessageType.FLOW_MOD);

        MutableMatch match = MatchFactory.createMatch(V_1_3)
            .addField(FieldFactory.createBasicField(V_1_3, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4))
            .addField(FieldFactory.createBasicField(V_1_3, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP))
            .addField(FieldFactory.createBasicField(V_1_3, fieldType, portnumber));

        if (srcIp != null) {
            match = match.addField(FieldFactory.createBasicField(V_1_3, OxmBasicFieldType.IPV4_SRC, srcIp));
        }

        flowMod.match((Match) match.toImmutable());
        // An idle timeout of 0 means only the hard timeout or an explicit delete removes the flow.
        flowMod.command(FlowModCommand.ADD)
            .cookie(DnsPacketHandler.cookie)
            .hardTimeout(DnsDirectorManager.HARD_TIMEOUT)
	        .idleTimeout(0)
            .priority(priority - src_mode)
            .bufferId(BufferId.NO_BUFFER);
        InstrMutableAction ins = InstructionFactory.createMutableInstruction(V_1_3, InstructionType.APPLY_ACTIONS);
        // Sending up to 0xffff bytes to the controller delivers the whole packet in the packet-in,
        // so it can be decoded there.
        Action dnsAction = ActionFactory.createAction(V_1_3, ActionType.OUTPUT, Port.CONTROLLER, 0xffff);
        ins.addAction(dnsAction);
        flowMod.addInstruction((Instruction) ins.toImmutable());

        // HP J9xxx switches take the flow in table 100
        DataPathInfo dpInfo = controllerService.getDataPathInfo(dpId);
        // Table choice depends on what the switch reports about itself: only devices whose
        // manufacturer contains "HP" and whose type starts with "J9" get table 100, and all others
        // keep the message's default table.
        final String dpManufacturer = dpInfo.manufacturerDescription();
        final String dpType = dpInfo.deviceTypeName();
        if (DnsPacketHandler.DEBUGMODE > 0) {
            LOG.info("dnsdir: datapathinfo manufacturer = {}", dpManufacturer);
            LOG.info("dnsdir: datapathinfo type = {}", dpType);
        }
        if (dpManufacturer.contains("HP") && dpType.startsWith("J9")) {
      	    flowMod.tableId(TableId.valueOf(100));
        }

        try {
            if (DnsPacketHandler.DEBUGMODE > 0) {
                LOG.info("dnsdir: SwitchListener: setInitialFlows() flow: {}", flowMod);
            }
            // Failures are logged and not rethrown, so one failed mode does not stop the later
            // calls made from event.
            controllerService.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), dpId);
        } catch (final Exception e) {
            LOG.warn("dnsdir: SwitchListener: setInitialFlows() exception: {}", e);
        }
    }

    /**
     * Rebuilds the same match, cookie and instruction that setInitialFlows uses for the mode, but
     * with a DELETE command, so each of those flows can be removed without any stored state.
     */
    public static void clearInitialFlows(final ControllerService controllerService, final DataPathId dpId, final int src_mode) {
    	if (DnsPacketHandler.DEBUGMODE > 0) {
    		LOG.info("dnsdir: SwitchListener: clearInitialFlows() for {}", dpId.toString());
    	}

    	OxmBasicFieldType fieldType = OxmBasicFieldType.UDP_DST;
    	PortNumber portnumber = PortNumber.valueOf(srcport);
    	IpAddress srcIp = null;

    	switch(src_mode) {
    	case DNS_SERVER_IS_DEST:
    		fieldType = OxmBasicFieldType.UDP_DST;
    		portnumber = PortNumber.valueOf(srcport);
    		break;
    	case DNS_SERVER_IS_SRC:
    		fieldType = OxmBasicFieldType.UDP_SRC;
    		portnumber = PortNumber.valueOf(dstport);
    		break;
    	case DNS_SERVER_IS_SRC_LEARN:
    		fieldType = OxmBasicFieldType.UDP_SRC;
    		portnumber = PortNumber.valueOf(srcport);
    		srcIp = IpAddress.valueOf(DnsPacketHandler.PREFERRED_DNS_SERVER);
    		break;
    	default:
    		LOG.warn("dnsdir: SwitchListener: setInitialFlows() unknown mode: {}", src_mode);
    		return;
    	}


        OfmMutableFlowMod flowMod = (OfmMutableFlowMod)MessageFactory.create(V_1_3, MessageType.FLOW_MOD);

        MutableMatch match = MatchFactory.createMatch(V_1_3)
            .addField(FieldFactory.createBasicField(V_1_3, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4))
            .addField(FieldFactory.createBasicField(V_1_3, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP))
            .addField(FieldFactory.createBasicField(V_1_3, fieldType, portnumber));

        if (srcIp != null) {
            match = match.addField(FieldFactory.createBasicField(V_1_3, OxmBasicFieldType.IPV4_SRC, srcIp));
        }

        flowMod.match((Match) match.toImmutable());
        // Removal goes by the match and cookie built above.
        flowMod.command(FlowModCommand.DELETE)
            .cookie(DnsPacketHandler.cookie)
            .hardTimeout(DnsDirectorManager.HARD_TIMEOUT)
	        .idleTimeout(0)
            .priority(priority - src_mode)
            .bufferId(BufferId.NO_BUFFER);
        InstrMutableAction ins = InstructionFactory.createMutableInstruction(V_1_3, InstructionType.APPLY_ACTIONS);
        Action dnsAction = ActionFactory.createAction(V_1_3, ActionType.OUTPUT, Port.CONTROLLER, 0xffff);
        ins.addAction(dnsAction);
        flowMod.addInstruction((Instruction) ins.toImmutable());

        try {
            if (DnsPacketHandler.DEBUGMODE > 0) {
                LOG.info("dnsdir: SwitchListener: clearInitialFlows() flow: {}", flowMod);
            }
            // As in setInitialFlows, an exception here is only logged.
            controllerService.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), dpId);
        } catch (final Exception e) {
            LOG.warn("dnsdir: SwitchListener: clearInitialFlows() exception: {}", e);
        }
    }



    @Override
    public void event(final DataPathEvent dpEvent) {
        if (DnsPacketHandler.DEBUGMODE > 0) {
            LOG.info("dnsdir: SwitchListener: event(): {}", dpEvent);
        }

        // Only switches negotiated at 1.3 are handled, since every message this class builds is a
        // V_1_3 message.
        if (dpEvent.negotiated() == V_1_3) {
            // An empty datapath id list includes every datapath.
            if (DnsPacketHandler.DATAPATH_IDS.isEmpty() ||
                DnsPacketHandler.DATAPATH_IDS.contains(dpEvent.dpid().toString())) {
                if (DnsPacketHandler.DEBUGMODE > 0) {
                    LOG.info("dnsdir: SwitchListener: datapath included = {} ", dpEvent.dpid());
                }
                // CONNECTED does nothing; flows are pushed only once the switch reports READY.
                switch ( dpEvent.type() ) {
	                case DATAPATH_CONNECTED:
	                	break;
	                case DATAPATH_READY:
	                    setInitialFlows(mControllerService, dpEvent.dpid(), DNS_SERVER_IS_DEST);
	                    setInitialFlows(mControllerService, dpEvent.dpid(), DNS_SERVER_IS_SRC);
	                    setInitialFlows(mControllerService, dpEvent.dpid(), DNS_SERVER_IS_SRC_LEARN);
	                    // The per-server flow is added after the three generic flows; on
	                    // disconnect it is cleared first, reversing this order.
	                    DnsPacketHandler.installFlow(mControllerService, IpAddress.valueOf(DnsPacketHandler.PREFERRED_DNS_SERVER), dpEvent.dpid());
	                    break;
	                case DATAPATH_DISCONNECTED:
	                    DnsPacketHandler.clearFlow(mControllerService, IpAddress.valueOf(DnsPacketHandler.PREFERRED_DNS_SERVER), dpEvent.dpid());
	                    clearInitialFlows(mControllerService, dpEvent.dpid(), DNS_SERVER_IS_DEST);
	                    clearInitialFlows(mControllerService, dpEvent.dpid(), DNS_SERVER_IS_SRC);
	                    clearInitialFlows(mControllerService, dpEvent.dpid(), DNS_SERVER_IS_SRC_LEARN);
	                    break;
	                default:
	                    // Event types other than connected, ready and disconnected only produce a
	                    // warning.
	                    LOG.warn("dnsdir: SwitchListener: unknown event type: {}", dpEvent.type());
	                    break;
                }
            }
        }

    }

    /**
     * Queue events are logged in debug mode and otherwise ignored.
     */
    public void queueEvent(final QueueEvent queueEvent) {
        if (DnsPacketHandler.DEBUGMODE > 0) {
            LOG.info("dnsdir: SwitchListener: queueEvent()");
        }
    }
}
