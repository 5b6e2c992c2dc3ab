/*
 * Exposes sendAuditEvent, which logs a line when DnsPacketHandler.DEBUGMODE is positive and
 * returns false without reading its message argument.
 */
package com.seltelio.dnsdir.impl;

import com.seltelio.dnsdir.handlers.DnsPacketHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEventMessage {
		
	private static final Logger LOG = LoggerFactory.getLogger(AuditEventMessage.class);
	
	private static String AMQP_HOST = "localhost";
	private static String AMQP_QUEUE_NAME="bcn.adonis";
	private static int AMQP_CONNECTION_TIMEOUT = 10000;
	
	public AuditEventMessage() {
		
	}

	public boolean sendAuditEvent(String message) {
			
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: sendAuditEvent()");  
        return false;
    }
	
	
}
