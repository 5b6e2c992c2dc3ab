package com.seltelio.dnsdir.handlers;

import com.hp.util.ip.IpAddress;

import java.net.InetSocketAddress;

/*
 
 DNSServerMapper contains an internet socket

*/

final class DNSServerMapper
{
	private static final org.slf4j.Logger		LOG				= org.slf4j.LoggerFactory
			.getLogger(DNSServerMapper.class);

	// dns server
	private InetSocketAddress dnsServer;

    /**
     * Create and store the given address.
     *
     * @param addr internet socket address
     *
     */
	DNSServerMapper(InetSocketAddress addr)
	{
		// store the address
		dnsServer = addr;
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: getDNSServer: registered DNS server={} port={}",addr.toString(),addr.getPort());
	}

    /**
     * Get the internet socket address.
     */
	public InetSocketAddress getDNSServer()
	{
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: getDNSServer: addr={}",dnsServer.toString());
		// InetSocketAddress is immutable, so handing out the stored instance lets callers read it
		// without altering it.
		return dnsServer;
	}

    /**
     * check for dns packets inbound to dns server
     */
	public boolean isDNSServer(IpAddress addr)
	{
		// Compares the given address with the registered server's address; the port is not compared.
		boolean retval = IpAddress.valueOf(dnsServer.getAddress()).equals(addr);
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: isDNSServer: {}",retval);
		return retval;
	}

}
