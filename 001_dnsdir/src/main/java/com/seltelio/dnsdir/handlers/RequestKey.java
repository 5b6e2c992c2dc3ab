package com.seltelio.dnsdir.handlers;

import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;

import org.xbill.DNS.Type;

/**
 * One redirected DNS request: who asked which server for what, where it was redirected to, and
 * once answered (or expired), which server served it.
 */
public final class RequestKey
{
	private final long timeStamp = System.currentTimeMillis();
	private final IpAddress intendedDest;
	private final IpAddress redirectDNSServer;
	private final IpAddress srcAddress;
	private final int srcPort;
	private final int id;
	private final String queryString;
	private final int queryType;
	private final BigPortNumber dataport;
	private volatile IpAddress served;

	public RequestKey(IpAddress intendedDest, IpAddress redirectDNSServer, IpAddress srcAddress, int srcPort, int id, String queryString, int queryType, BigPortNumber dataport)
	{
		this.intendedDest = intendedDest;
		this.redirectDNSServer = redirectDNSServer;
		this.srcAddress = srcAddress;
		this.srcPort = srcPort;
		this.id = id;
		this.queryString = queryString;
		this.queryType = queryType;
		this.dataport = dataport;
	}

	// creation time in ms
	public long TimeStamp() { return timeStamp; }

	public IpAddress DstOriginal() { return intendedDest; }

	public IpAddress DstRedirected() { return redirectDNSServer; }

	public IpAddress SrcAddress() { return srcAddress; }

	public int SrcPort() { return srcPort; }

	public int Id() { return id; }

	public String QueryString() { return queryString; }

	// the record type's mnemonic: A, AAAA, MX...
	public String QueryTypeString() { return Type.string(queryType); }

	public BigPortNumber DataPort() { return dataport; }

	public void SetServed(IpAddress server) { served = server; }

	public IpAddress DstServed() { return served; }
}
