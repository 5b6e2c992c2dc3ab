package com.seltelio.dnsdir.handlers;

import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 DNSRequestMapper holds the map / db of requests

 Server Map is key'd on source address/ client's socket port and DNS ID
 Server Map used to handle a request and waits for the corresponding reply.

 Cache is max 25 items

 Server History purged at 100 items - is used for reporting only.
 On cache overflow Server Map items older than 60000ms are erased.
*/

public final class DNSRequestMapper 
{
	private static final org.slf4j.Logger		LOG				= org.slf4j.LoggerFactory
			.getLogger(DNSRequestMapper.class);

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	// maximum items before history purge
	public static int MAX_SERVER_HISTORY 	= 100; 

	// maximum items before cleanup (cache expiry)
	public static int MAX_SERVER_CACHE 		= 25;

	// cleanup timeout (60 seconds)
	public static int MAX_SERVER_TIMEOUT 	= 60000;

	// private cache required (need usable iterator )
	private static ConcurrentMap<String,RequestKey>  serverMap    = new ConcurrentHashMap<String,RequestKey>();
	
	// process history kept in a fifo list/ history; copy-on-write, as reports iterate it while handlers add
	private CopyOnWriteArrayList<RequestKey> 	serverHistory = new CopyOnWriteArrayList<RequestKey>();


	public boolean isCacheFull()
	{
		// The comparison is strict, so 25 entries is not full and 26 is.
		if ( serverMap.size() > MAX_SERVER_CACHE )
		{
			return true;
		}
		return false;
	}

    /**
     * Put the info into the Concurrent Map
     * using key and requestkey.
     */
    public void put(IpAddress redirectDNSServer,IpAddress srcAddress,int srcPort, int id, String queryString, int queryType, IpAddress intendedDest,BigPortNumber dataport)
	{
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: put: src={} port={} id={} dataport={}",srcAddress.toString(),srcPort,id,dataport);

		// space to store more requests ?
		if ( serverMap.size() > MAX_SERVER_HISTORY )
			{
				LOG.info("dnsdir: put: Too many records - fergeddit");
				return;
			}

		String key 		=  getKey(redirectDNSServer,srcAddress,srcPort,id);
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: put: using key={}",key);

		// A duplicate key keeps the first entry, so a repeated put does not refresh its timestamp
		// or data.
		if ( !serverMap.containsKey ( key )  )
		{
			if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: put: add key to map={}",key);
			serverMap.put(key, new RequestKey (intendedDest,redirectDNSServer,srcAddress, srcPort,id,queryString,queryType,dataport));
		}
		else
		{
			if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: put: key already present={}",key);
		}
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: put: map={}",serverMap);

		// deal with cache full condition
		if ( isCacheFull () )
		{
			if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: clean up server map size={}",serverMap.size());
			Iterator<Map.Entry<String,RequestKey>>	keyiter = serverMap.entrySet().iterator();
			long now = System.currentTimeMillis();
			while ( keyiter.hasNext() ) 
			{
				Map.Entry<String, RequestKey> entry = keyiter.next();
				key = entry.getKey();
				// An entry stamped at t expires only when t + 60000 < now, so one exactly 60 s old
				// survives this pass.
				if ( ( entry.getValue().TimeStamp() + MAX_SERVER_TIMEOUT)  < now )
				{
					if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: remove: key={}",key);
					// Entries are removed through the map during the walk, which ConcurrentHashMap
					// iterators tolerate. remove returns null if get() took the entry first, hence
					// the check.
					RequestKey requestkey = serverMap.remove(key);
					if (requestkey!=null) 
					{
						// put request key into the server history fifo 
						requestkey.SetServed(IpAddress.UNDETERMINED_IPv4);
						serverHistory.add(requestkey);
						// truncate fifo
						if ( serverHistory.size() > MAX_SERVER_HISTORY )
						{
							// The oldest entry is at the head, so history stays at most
							// MAX_SERVER_HISTORY long.
							serverHistory.remove(0);
						}
					}
				}
			}
		}
	}

    /**
     * Get the info from the Concurrent Map
     * using key and requestkey.
     */
    public RequestKey get(IpAddress redirectDNSServer, IpAddress destAddress, int destPort, int id)
	{
		RequestKey requestkey;

		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: get: dest={}",destAddress.toString());
		String key = getKey(redirectDNSServer,destAddress,destPort,id);
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: get: key={}",key);
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: get: keyset={}",serverMap.keySet());

		requestkey = serverMap.get(key);

		if ( requestkey != null )
		{
			if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: remove: key={}",key);
			// The entry may vanish between get and remove, so only the entry this call removed
			// goes into history.
			requestkey = serverMap.remove(key);
			if ( requestkey != null )
			{
				// put request key into the server history fifo 
				requestkey.SetServed(redirectDNSServer);
				serverHistory.add(requestkey);
				// truncate fifo
				if ( serverHistory.size() > MAX_SERVER_HISTORY )
				{
					serverHistory.remove(0);
				}
			}
			else
			{
				LOG.warn("dnsdir: remove failed for key={}",key);
			}
		}
		else
		{
			LOG.warn("dnsdir: key value not found",key);
		}

		// Returns null when no entry matches. Each entry is returned at most once because it is
		// removed here.
		return requestkey;
	}

	// a unique key is used based on the destaddress, dest port and query id

	String getKey(IpAddress redirectDNSServer,IpAddress addr, int port ,int id)
	{
		return  addr.toShortString() + '-' + Integer.toString(port) + '-' + Integer.toString(id).hashCode();
	}

	// escape text taken from DNS packets before it goes into the html report
	private static String escapeHtml(String text)
	{
		// String.valueOf turns null into "null". Replacing "&" first keeps the entities added
		// afterwards from being escaped twice.
		String s = String.valueOf(text);
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
	}
	
	@Override
	public String toString()
	{
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: serverMap size = {}  history size ={}",serverMap.size(),serverHistory.size());
		String buildserver = "<table style='padding:1px;width:100%; font-size:12px; border-style:solid; border-width:1px;border-color: silver;'><tr bgcolor='#EEEEEE'; ><th>&nbsp;Date&nbsp;</th><th>&nbsp;Requested Svr</th><th>&nbsp;Redirected Svr</th><th>&nbsp;DNS ID</th><th>&nbsp;Query</th><th>&nbsp;Type</th><th>&nbsp;Source IP</th><th>&nbsp;Source Port</th><th>&nbsp;Dataport</th></tr>";
		Iterator<Map.Entry<String,RequestKey>>	keyiter = serverMap.entrySet().iterator();
		while ( keyiter.hasNext() ) 
			{
				Map.Entry<String, RequestKey> entry = keyiter.next();

				buildserver =  buildserver +	"<tr bgcolor='#FFFFFF'><td>" + 
											FORMAT.format(new Date(entry.getValue().TimeStamp())) + 
											"</td><td>"+ 
											entry.getValue().DstOriginal().toShortString()+ 
											"</td><td>" + 
											entry.getValue().DstRedirected().toShortString() + 
											"</td><td>" + 
											entry.getValue().Id() + 
											"</td><td>"+ 
											escapeHtml(entry.getValue().QueryString()) + 
											"</td><td>"+ 
											entry.getValue().QueryTypeString() + 
											"</td><td>" +  
											entry.getValue().SrcAddress().toShortString() + 
											"</td><td>" + 
											entry.getValue().SrcPort() +
											"</td><td>" +
											entry.getValue().DataPort() +
											"</td></tr>";
			}		
		buildserver = buildserver + "</table>";
		// Same columns as the mapped-clients table, except Dataport is replaced by Served By.
		String buildhistory = "<table style='padding:1px;width:100%; font-size:12px; border-style:solid; border-width:1px;border-color: silver;'><tr bgcolor='#EEEEEE'; ><th>&nbsp;Date&nbsp;</th><th>&nbsp;Requested Svr</th><th>&nbsp;Redirected Svr</th><th>&nbsp;DNS ID</th><th>&nbsp;Query</th><th>&nbsp;Type</th><th>&nbsp;Source IP</th><th>&nbsp;Source Port</th><th>&nbsp;Served By</th></tr>";
		String buildrev = "";
		for ( RequestKey item : serverHistory )
		{
			String row = 	"<tr bgcolor='#FFFFFF'><td>" + 
							FORMAT.format(new Date(item.TimeStamp())) + 
							"</td><td>"+
							item.DstOriginal().toShortString()+
							"</td><td>" + 
							item.DstRedirected().toShortString() + 
							"</td><td>" +
							item.Id() + 
							"</td><td>"+
							escapeHtml(item.QueryString()) + 
							"</td><td>"+
							item.QueryTypeString() + 
							"</td><td>" +  
							item.SrcAddress().toShortString()   + 
							"</td><td>" + 
							item.SrcPort() + 
							"</td><td>" + 
							item.DstServed().toShortString()   +
							"</td></tr>";
			// Prepending puts the newest history row first in the HTML, while toCsv keeps the
			// oldest first.
			buildrev = row +  buildrev;
		}
		buildhistory = buildhistory +  buildrev +"</table>";
		// The note appears once history has reached its cap of 100 rows.
		if ( serverHistory.size() >= MAX_SERVER_HISTORY ) 
			buildhistory = buildhistory + "..table truncated";
		return	"<div class='dnsdir'><h3>Mapped clients</h3><div class='mappedclients'>" +
				buildserver +  
				"</div></div><br/>" +
				"<div class='dnsdir'><h3>History</h3><div class='history'>" +
				"<a id='dnsdirCsvExport' title='Download the History table in csv format'>export</a></div>" +
				buildhistory + "</div><br/>";
	}
	public String toCsv()
	{
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: toCsv history size ={}",serverHistory.size());
		String buildhistory = "Date,Requested Svr,Redirected Svr,DNS ID,Query,Type,Source-IP,Source-Port,Served By \r\n";
		String buildrev = "";
		for ( RequestKey item : serverHistory )
		{
			String row = 	FORMAT.format(new Date(item.TimeStamp())) + "," + 
							item.DstOriginal().toShortString()        + "," + 
							item.DstRedirected().toShortString()      + "," + 
							item.Id() + ","+					
							item.QueryString()        + "," +
							item.QueryTypeString()    + "," +
							item.SrcAddress().toShortString() + "," + 
							item.SrcPort() + "," + 
							item.DstServed().toShortString()   + " \r\n";
			buildrev = buildrev + row;
		}
		return buildhistory +  buildrev;
	}
}
