/*
 * Builds and sends OpenFlow 1.3 flow entries that pass IPv4 traffic for one transport protocol and
 * destination port to the switch's normal forwarding. The controller service given to the
 * constructor is kept for both of the class's tasks: looking up datapath details and sending flow
 * mods. handlePacket and installFlow are independent of each other. handlePacket only inspects a
 * parsed packet. installFlow takes its protocol, port and datapath directly from the caller. Debug
 * output in both depends on the shared static DnsPacketHandler.DEBUGMODE.
 */
package com.seltelio.dnsdir.handlers;

import com.seltelio.dnsdir.impl.DnsDirectorManager;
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
import com.hp.of.lib.msg.Port;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Tcp;
import com.hp.util.pkt.Udp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpPacketHandler {
	
    private static final Logger LOG = LoggerFactory.getLogger(IpPacketHandler.class);
    /**
     * Used as the idle timeout in installFlow; the hard timeout comes from
     * DnsDirectorManager.HARD_TIMEOUT instead, so entries can still expire after that many
     * seconds.
     */
    private static final short IP_FLOW_TIMEOUT = 0;  // 0 is never, value in seconds
    
    /**
     * Assigned once in the constructor; installFlow reads it for the datapath lookup and for
     * sending the flow mod.
     */
    private ControllerService mControllerService;
    
    public IpPacketHandler(ControllerService controllerService) {
    	if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: IpPacketHandler created");
    	mControllerService = controllerService;
    }
    
	/**
	 * Reads the IPv4 source and destination, plus the destination port when the packet has TCP or
	 * UDP, logs the addresses when debugging, and returns false.
	 */
	public boolean handlePacket(MessageContext context, Packet packet) {
	
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: IpPacketHandler: handlePacket()");
		Ip ipData=packet.get(ProtocolId.IP);
		IpAddress destIpAddress = ipData.dstAddr();
		IpAddress srcIpAddress = ipData.srcAddr();
		
		// determine the transport protocol and destination port
		ProtocolId protocol = ProtocolId.NONE;
		// These starting values stay in place when the packet carries neither TCP nor UDP:
		// protocol NONE and port 0.
		PortNumber port = PortNumber.valueOf(0);
		if (packet.has(ProtocolId.TCP)) {
			protocol = ProtocolId.TCP;
			Tcp tcp = packet.get(ProtocolId.TCP);
			port = tcp.dstPort();
		}
		else if (packet.has(ProtocolId.UDP)) {
			protocol = ProtocolId.UDP;
			Udp udp = packet.get(ProtocolId.UDP);
			port = udp.dstPort();
		}  
		
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: IpPacketHandler: src={} dst={}",srcIpAddress.toString(),destIpAddress.toString()); 
		
		return false;
	}
	
	/**
	 * Assembles one ADD flow mod matching IPv4 plus protocol and destination port, attaches an
	 * output-normal action, picks the table from the switch description, then sends it to dpid.
	 */
	public void installFlow(ProtocolId protocol, PortNumber port, DataPathId dpid){
		
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: IpPacketHandler: {} port={}",protocol, port);  
		
	    //Send flow to forward traffic to destination
	    OfmMutableFlowMod ipDestAllowFlowMod = (OfmMutableFlowMod) MessageFactory.create(ProtocolVersion.V_1_3, MessageType.FLOW_MOD);
	    //set MATCH values
	    MutableMatch match = MatchFactory.createMatch(ProtocolVersion.V_1_3).addField(
	                      FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
	    // Any protocol other than TCP, including NONE, takes the UDP branch, so the match then
	    // names UDP with the given port.
	    if (protocol == ProtocolId.TCP) {
	    	
	    	match = match.addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.IP_PROTO, IpProtocol.TCP));
		    match  = match.addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.TCP_DST, port));
	    }
	    else {
	    	match = match.addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
		    match  = match.addField(FieldFactory.createBasicField(ProtocolVersion.V_1_3, OxmBasicFieldType.UDP_DST, port));
	    }
	    
	    // The cookie is shared with DnsPacketHandler, so these entries carry the same tag as that
	    // handler's flows; NO_BUFFER because no buffered packet is released with this flow mod.
	    ipDestAllowFlowMod.cookie(DnsPacketHandler.cookie)
	    				  .command(FlowModCommand.ADD)
	    			      .hardTimeout(DnsDirectorManager.HARD_TIMEOUT)
	    	              .idleTimeout(IP_FLOW_TIMEOUT) //0 is infinite
	    	              .priority(100)
	    	              .bufferId(BufferId.NO_BUFFER); 
	    // The match is converted to its immutable form before being attached to the flow mod.
	    ipDestAllowFlowMod.match((Match) match.toImmutable());
	    
	
	    //create apply action
	    InstrMutableAction ins = InstructionFactory.createMutableInstruction(ProtocolVersion.V_1_3,
	                    InstructionType.APPLY_ACTIONS);
	    // OUTPUT to Port.NORMAL makes matching packets follow the switch's own forwarding instead
	    // of coming to the controller.
	    Action action = ActionFactory.createAction(ProtocolVersion.V_1_3, ActionType.OUTPUT, Port.NORMAL);
	    ins.addAction(action);
	    ipDestAllowFlowMod.addInstruction((Instruction) ins.toImmutable());
	    
	    //HP J9 switches get the flow in table 100
	    DataPathInfo dpInfo = mControllerService.getDataPathInfo(dpid);
	    // The table id is set only when the manufacturer string contains "HP" and the device type
	    // starts with "J9"; for any other switch no table id is set here.
	    String dpManufacturer = dpInfo.manufacturerDescription();  
	    String dpType = dpInfo.deviceTypeName();
	    if (DnsPacketHandler.DEBUGMODE>0) {
	    	LOG.info("dnsdir: datapathinfo manufacturer = {}",dpManufacturer);
	    	LOG.info("dnsdir: datapathinfo type = {}",dpType);
	    }
	    if (dpManufacturer.contains("HP") && dpType.startsWith("J9")) {
	    	ipDestAllowFlowMod.tableId(TableId.valueOf(100));
	    }
	    
	    //send the flow mod
	    if (DnsPacketHandler.DEBUGMODE>0) LOG.info("IpPacketHandler: installIpFlowsForDestination(): setting flow: {} for {}", ipDestAllowFlowMod, dpid );
	    try {
	    	// Any exception from the send is logged at info level and not rethrown, so the caller
	    	// gets no sign that installation failed.
	    	mControllerService.sendFlowMod((OfmFlowMod) ipDestAllowFlowMod.toImmutable(),dpid);
	    }
	    catch(Exception e) { LOG.info("IpPacketHandler: setInitialFlows(): setting flow exception: {}", e); } 
	}

}
