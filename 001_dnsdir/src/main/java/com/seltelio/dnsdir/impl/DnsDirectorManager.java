/*
 * Runs as an OSGi service component. activate loads the properties file into static settings
 * shared with DnsPacketHandler and DNSRequestMapper. It then starts a timer that calls setFlows,
 * starts the switch and packet listeners, and records the chosen OpenFlow 1.3 datapaths in
 * dpInfoSetRegistered. setFlows pushes the DNS flow entries to every recorded datapath, but only
 * once the EULA marker file exists or setEULAAccepted creates it. deactivate stops the timer,
 * removes those flows and shuts the listeners down. The remaining interface methods report current
 * settings and listener state; the static fields are shared with the timer thread.
 */
package com.seltelio.dnsdir.impl;

import com.seltelio.dnsdir.api.DnsDirectorService;
import com.seltelio.dnsdir.handlers.DNSRequestMapper;
import com.seltelio.dnsdir.handlers.DnsPacketHandler;
import com.seltelio.dnsdir.listeners.PacketListener;
import com.seltelio.dnsdir.listeners.SwitchListener;
import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationFilter;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.util.ip.IpAddress;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starting point for the DnsDir bundle.
 */

@Component(metatype = true)
@Service
public class DnsDirectorManager implements DnsDirectorService {
    /**
     * Opened with a plain FileInputStream; when it is absent, every setting keeps the default
     * already held in its static field.
     */
    private static final String PROPERTIES_FILE = "/etc/seltelio/dnsdir.properties";
    /**
     * Looked up inside the application's unzip directory; the file's existence alone marks
     * acceptance, and its content is never read.
     */
    private static final String EULA_FILE = "dnsdir.eula";
	/**
	 * Filled with appid by getConfiguration from the first matching application; setEULAAccepted
	 * needs both values to find the directory for the marker file.
	 */
	private String appversion;
	private String appid;
    private String NAME_PROPERTY = "";
    /**
     * Default 59999, overridden by PreferredAltitude and passed to PacketListener.init.
     */
    private static int  PREFERRED_ALTITUDE=59999;
    /**
     * Hard timeout in seconds for installed flows; activate also derives the refresh timer period
     * from it.
     */
    public static int  HARD_TIMEOUT=180;
    /**
     * True only while the marker file exists or after setEULAAccepted succeeds; setFlows does
     * nothing while it is false.
     */
    private static boolean EULA_Accepted=false;
 
    /**
     * Concurrent set, so the timer thread can iterate it in setFlows while activate is still
     * adding datapaths.
     */
    public static Set<DataPathInfo> dpInfoSetRegistered = ConcurrentHashMap.newKeySet(); 
        
    private static SwitchListener switchListener;
    private static PacketListener packetListener;
    
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    public volatile ControllerService controllerService;
    
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile AppService appService;

    /**
     * Static copy of controllerService so the static setFlows, run from the timer, can reach the
     * controller; activate assigns it.
     */
    private static ControllerService mControllerService = null; //needed in static report timer 
    
    //for sending flow mods after an initial period
    Timer timer = null;
           
    private static final Logger LOG = LoggerFactory.getLogger(DnsDirectorManager.class);
    
    // Set properties in /etc/seltelio/dnsdir.properties
    private void getConfiguration(){
    	Properties prop = new Properties();
    	InputStream input = null;
    	
		try {
	        ApplicationFilter NO_FILTER = null;
	        // When appService is unbound, appid and appversion stay unset and the EULA flag keeps
	        // its current value.
	        if (appService != null) {
	        	LOG.info("AppService");
	            List<Application> apps = appService.listApplications(NO_FILTER);
	            for (int index = 0; index < apps.size(); index++) {
		        	String version = apps.get(index).version();
		        	String id = apps.get(index).id();
		        	// The first application whose id contains both substrings wins; the break
		        	// stops the search there.
		        	if (id.contains("seltelio") && id.contains("dnsdir")) {
		        		appversion=version;
		        		appid=id;
		        		File appdir = appService.getAppUnzipDir(appid, appversion);
		        		LOG.info("App found id: {} ver: {} dir: {}", appid, appversion, appdir);
		        		File f = new File(appdir,EULA_FILE);
		        		if (f.exists())EULA_Accepted=true;
		        		else EULA_Accepted=false;
		        		break;
		        	}
	        	}
	        }
	        else {
	        	LOG.info("AppService is null");
	        }
		}
		catch (NotFoundException e) {
        LOG.info("properties file not found: {}", e);
		}
    	
    	// A non-integer value throws NumberFormatException, which is logged below; settings parsed
    	// before it keep their new values and the rest keep theirs. Debug and IpFlowTimeout are
    	// cast to short, so 40000 becomes -25536.
    	try {
    		//read properties from file
    		input = new FileInputStream(PROPERTIES_FILE);
    		// load a properties file
    		prop.load(input);
    		
    		//调试模式，大于0时输出调试日志
    		DnsPacketHandler.DEBUGMODE=(short) Integer.parseInt(prop.getProperty("Debug","0"));
    		
    		//数据包监听器的优先高度
    		PREFERRED_ALTITUDE = Integer.parseInt(prop.getProperty("PreferredAltitude","59999"));
    		
    		//180秒后清除流表。
    		HARD_TIMEOUT = Integer.parseInt(prop.getProperty("HardTimeout","180"));
    		
    		//监控的交换机列表为空，表示所有交换机
    		DnsPacketHandler.DATAPATH_IDS=prop.getProperty("DataPathIds","");
    		
    		// IP 流表的超时秒数为0，表示流表一直存在
    		DnsPacketHandler.IP_FLOW_TIMEOUT=(short) Integer.parseInt(prop.getProperty("IpFlowTimeout","0"));
    		
    		//首选DNS服务器地址
    		DnsPacketHandler.PREFERRED_DNS_SERVER=prop.getProperty("PreferredDnsServer", "0.0.0.0");
    		
    		//首选DNS服务器端口，默认53
    		DnsPacketHandler.PREFERRED_DNS_PORT=Integer.parseInt(prop.getProperty("PreferredDnsPort","53"));
    		
    		//包含过滤规则的流表的优先级
    		DnsPacketHandler.DNS_FLOW_PRIORITY=Integer.parseInt(prop.getProperty("DnsFlowPriority","42201"));

    		//DNS请求缓存的规模
    		DNSRequestMapper.MAX_SERVER_CACHE=Integer.parseInt(prop.getProperty("DnsCacheSize","100"));
    		
    		//域名历史解析记录的表规模
    		DNSRequestMapper.MAX_SERVER_HISTORY=Integer.parseInt(prop.getProperty("DnsHistorySize","1000"));
    		
    		//DNS解析请求的超时时间（毫秒）
    		DNSRequestMapper.MAX_SERVER_TIMEOUT=Integer.parseInt(prop.getProperty("DnsRequestTimeout","60000"));

	    	//print the properties
    		LOG.info("dnsdir: EULA Accepted: {}",EULA_Accepted);
    		// This printout is reached only when every parse above succeeds; a
    		// NumberFormatException jumps straight to its handler and skips all of these lines.
    		LOG.info("dnsdir: properties from file {}",PROPERTIES_FILE);
    		LOG.info("dnsdir: properties {} {}","Debug",DnsPacketHandler.DEBUGMODE);
        	LOG.info("dnsdir: properties {} {}","PreferredAltitude",PREFERRED_ALTITUDE);
        	LOG.info("dnsdir: properties {} {}","HardTimeout",HARD_TIMEOUT);
        	LOG.info("dnsdir: properties {} {}","DataPathIds",DnsPacketHandler.DATAPATH_IDS);
        	LOG.info("dnsdir: properties {} {}","IpFlowTimeout",DnsPacketHandler.IP_FLOW_TIMEOUT);
        	LOG.info("dnsdir: properties {} {}","PreferredDnsServer",DnsPacketHandler.PREFERRED_DNS_SERVER);
        	LOG.info("dnsdir: properties {} {}","PreferredDnsPort",DnsPacketHandler.PREFERRED_DNS_PORT);
        	LOG.info("dnsdir: properties {} {}","DnsFlowPriority",DnsPacketHandler.DNS_FLOW_PRIORITY);
        	LOG.info("dnsdir: properties {} {}","DnsCacheSize",DNSRequestMapper.MAX_SERVER_CACHE);
        	LOG.info("dnsdir: properties {} {}","DnsHistorySize",DNSRequestMapper.MAX_SERVER_HISTORY);
        	LOG.info("dnsdir: properties {} {}","DnsRequestTimeout",DNSRequestMapper.MAX_SERVER_TIMEOUT);
		
    	}
    	catch (FileNotFoundException e) {
            LOG.info("properties file not found: {}",PROPERTIES_FILE);
    	}
        catch (IOException e) {
            LOG.info("properties IO error: {}", e);
        }
        catch (NumberFormatException e) {
            LOG.warn("properties format error: {}", e);
        } finally {
            // Closing in finally releases the stream on every path, including the parse errors
            // caught above.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                	LOG.info("properties exception: {}", e);
                }
            }
        }
    }
    
    // used to send out all the flow mods initially and
    // to refresh/re-transmit them after the flow time out
	public static synchronized void setFlows() {
		// Does nothing until the EULA is accepted. This runs from both the timer and
		// setEULAAccepted; the class lock keeps calls, and deactivate's removal, from overlapping.
		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("setFlows: CheckFlowTask EULA Accepted= {}",EULA_Accepted);
		// Returns before touching any switch, so no flows exist anywhere until acceptance.
		if (!EULA_Accepted) {
			return;
		}
    	// The concurrent set's iterator is weakly consistent, so a datapath added during this loop
    	// may or may not be visited on this run.
    	for (DataPathInfo dp : dpInfoSetRegistered) {
	    	DataPathId dpid = dp.dpid();  
	    	LOG.info("dnsdir: flows updated for {} ",dpid);
        	// Each datapath gets two entries: one with the DNS server as destination and one with
        	// it as source.
        	SwitchListener.setInitialFlows(mControllerService, dpid,SwitchListener.DNS_SERVER_IS_DEST);
        	SwitchListener.setInitialFlows(mControllerService, dpid,SwitchListener.DNS_SERVER_IS_SRC);
    		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: DnsPacketHandler: macstore: {} ",DnsPacketHandler.macstore.keySet().toString());
	    	// The learning flow is sent only while macstore has no entry for this datapath; once
	    	// one is stored, later refreshes skip it.
	    	if (!DnsPacketHandler.macstore.containsKey(dpid)) {
	    		if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: DnsPacketHandler: DNS mac for {} is not known setting learning flow for: {}",dpid.toString(),DnsPacketHandler.PREFERRED_DNS_SERVER);
	    		//set flow for this datapath used to learn the DNS server mac address
	        	SwitchListener.setInitialFlows(mControllerService, dpid,SwitchListener.DNS_SERVER_IS_SRC_LEARN);
	    	}
	        // The preferred server address is parsed again on each pass, so a changed
	        // PreferredDnsServer value is picked up on the next run.
	        DnsPacketHandler.installFlow(mControllerService, IpAddress.valueOf(DnsPacketHandler.PREFERRED_DNS_SERVER), dpid);
    	}
	}
    
    @Activate
    protected void activate(Map<String, Object> config) {
        LOG.info("dnsdir: activate() : version 1.0.2 09/2014");

        // Assigned before the timer starts, so the first setFlows run, two seconds later, already
        // has a service.
        mControllerService = controllerService;
        
        // The component name is only logged below.
        NAME_PROPERTY  = ConfigUtils.readString(config, "component.name",
                null, "value");
        
        LOG.info("dnsdir: config= {} {}",config.keySet().toString(), NAME_PROPERTY);

    	// update from .properties file
        getConfiguration();
            
        TimerTask checkFlowTask = new CheckFlowTask();
        
        // The period is in milliseconds: HARD_TIMEOUT*500 is half the timeout, so the default 180
        // gives 90000 ms. Timer rejects a non-positive period, so HardTimeout must be above zero.
        timer = new Timer();
        
        // to ensure flows don't time out, reset them every 1/2 of the HARD_TIMEOUT period (given in seconds)
        timer.scheduleAtFixedRate(checkFlowTask, 2000, HARD_TIMEOUT*500);
     	
     	// start the switch listener for initial flows
        switchListener = new SwitchListener(); 
        // Passes the switch listener one less than DNS_FLOW_PRIORITY: the default 42201 gives
        // 42200.
        switchListener.init(controllerService, DnsPacketHandler.DNS_FLOW_PRIORITY-1, DnsPacketHandler.PREFERRED_DNS_PORT, DnsPacketHandler.STANDARD_DNS_PORT);
        switchListener.startUp();

        // start the packet listener
        packetListener = new PacketListener();
        // The packet listener is registered at PREFERRED_ALTITUDE, read from the properties file.
        packetListener.init(controllerService, PREFERRED_ALTITUDE);
        packetListener.startUp();

        //register all the initial (1.3) datapaths to see
        //if we are interested in any of them
        Set<DataPathInfo> dpInfoSet = controllerService.getAllDataPathInfo();

        // Covers the datapaths the controller reports at this moment.
        for (DataPathInfo dp : dpInfoSet) {
        	DataPathId dpid = dp.dpid();
        	String dpDescription=dp.hardwareDescription();
        	String dpType = dp.deviceTypeName();
        	ProtocolVersion pv = controllerService.versionOf(dpid);
        	
        	LOG.info("dnsdir: datapath found = {} version = {} type = {} : {}",dpid,pv,dpType,dpDescription);
        	
        	// DataPathIds is tested as a raw substring, so a dpid is included when it appears
        	// anywhere in that string. An empty value includes every 1.3 datapath.
        	if(pv==ProtocolVersion.V_1_3 && 
        	  (DnsPacketHandler.DATAPATH_IDS.isEmpty() || DnsPacketHandler.DATAPATH_IDS.contains(dpid.toString()))) {
        		LOG.info("dnsdir: datapath included = {} ",dpid);
        		// add to the list of datapaths we are monitoring
        		dpInfoSetRegistered.add(dp);
        	}
        }
    }
    
    @Deactivate
    protected void deactivate() {
        LOG.info("dnsdir: deactivate()");

        // Cancelling first stops further refreshes from reinstalling flows being removed, and the
        // class lock waits for a run already in progress to finish.
        timer.cancel();
        
        // remove flow mods for those datapaths we set it for
        synchronized (DnsDirectorManager.class) {
    	for (DataPathInfo dp : dpInfoSetRegistered) {
        	DataPathId dpid = dp.dpid();
        	// The protocol version is used only in the log line.
        	ProtocolVersion pv = controllerService.versionOf(dpid);   	
        	// The preferred-server flow is removed first, then the destination and source flows
        	// set by setFlows.
        	DnsPacketHandler.clearFlow(controllerService, IpAddress.valueOf(DnsPacketHandler.PREFERRED_DNS_SERVER), dpid);
        	
        	LOG.info("dnsdir: unregister datapath found = {} version = {}",dpid,pv);
    			
        	SwitchListener.clearInitialFlows(controllerService,dpid, SwitchListener.DNS_SERVER_IS_DEST);
        	SwitchListener.clearInitialFlows(controllerService,dpid, SwitchListener.DNS_SERVER_IS_SRC);
    	}
    
        // Emptied so a later activation starts from a fresh list.
        dpInfoSetRegistered.clear();
        }
   		
        // The listeners are shut down only after the flows on every recorded datapath have been
        // removed.
        packetListener.shutDown();
       	switchListener.shutDown();
    }

    
    // REST METHODS    
    @Override
    public String getResponseTables() {
        // Delegates to the packet listener's string form.
        return packetListener.toString();
    }
    
    @Override
    public String getDataPathIds() {
    	// Builds an HTML fragment: with no DataPathIds configured, "all" followed by each
    	// registered datapath. Otherwise each configured entry is listed, in bold with its
    	// hardware description when a registered datapath matches.
    	String ret="";
	    String ids=DnsPacketHandler.DATAPATH_IDS;
			    	
		if (ids.isEmpty()) {
			ret = ret.concat("all<br/>");
			for (DataPathInfo dp : dpInfoSetRegistered) {
	         	ret = ret.concat("&nbsp;<b>"+dp.dpid().toString()+" -- "+dp.hardwareDescription()+" (active)</b> <br/>");
			}
		}
       	else {
			// Whitespace around commas is dropped: "a , b" gives ["a", "b"].
			String[] dpitems = ids.split("\\s*,\\s*"); 
			for(String item : dpitems) {
				String desc="";
				for (DataPathInfo dp : dpInfoSetRegistered) {
					// An entry matches when it contains the datapath id string; the first
					// registered match supplies the description.
					if (item.contains(dp.dpid().toString())) {
						desc=dp.hardwareDescription();
						break;
					}
				}
				if (!desc.isEmpty()) ret = ret.concat("<b>"+item+" -- "+desc+" (active)</b> <br/>");
				else ret = ret.concat(item+"<br/>");
			}
       	}
		return ret;
    }
   
    @Override
    public Integer getPreferredAltitude() {
    	return PREFERRED_ALTITUDE;
    }
    
    @Override
    public Integer getIpFlowTimeout() {
    	// The short value is widened, so a negative timeout parsed from the file is returned as
    	// negative.
    	return Integer.valueOf(DnsPacketHandler.IP_FLOW_TIMEOUT);
    }

    @Override
    public String getPreferredDnsServer(){
    	return DnsPacketHandler.PREFERRED_DNS_SERVER;
    }
    
    @Override
    public Integer getPreferredDnsPort() {
       	return DnsPacketHandler.PREFERRED_DNS_PORT;
    }
    
    @Override
    public Integer getDnsFlowPriority() {
       	return DnsPacketHandler.DNS_FLOW_PRIORITY;
    }


    @Override
    public Integer getDnsCacheSize() {
       	return DNSRequestMapper.MAX_SERVER_CACHE;
    }
    
    @Override
    public Integer getDnsHistorySize() {
       	return DNSRequestMapper.MAX_SERVER_HISTORY;
    }

    @Override
    public Integer getDnsRequestTimeout() {
       	// Integer division truncates: the default 60000 ms gives 60, and 1500 would give 1.
       	return DNSRequestMapper.MAX_SERVER_TIMEOUT/1000; //in seconds
    }

    @Override
    public String getHistoryCsv() {
        return packetListener.toCsv();
    }
    
    @Override
    public boolean setProperties(){
    	if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: set properties");
    	// Logs when debugging and returns true without changing any setting.
    	return true;
    }
    
    @Override
    public boolean getEULAAccepted() {
    	return EULA_Accepted;
    }
    
    @Override
    public boolean setEULAAccepted() {
    	if (DnsPacketHandler.DEBUGMODE>0) LOG.info("dnsdir: set EULA Accepted");
    	//already accepted?
    	if (EULA_Accepted) return true;
    	
        // The marker is placed in the directory found with appid and appversion, which
        // getConfiguration set.
        try {
			File appdir = appService.getAppUnzipDir(appid, appversion);
            File file = new File(appdir,EULA_FILE);
            // An existing marker is left untouched; only existence matters.
            if (!file.exists()) {
				file.createNewFile();
	            FileWriter fw;
					fw = new FileWriter(file.getAbsoluteFile());
	            BufferedWriter bw = new BufferedWriter(fw);
	            bw.write("EULA accepted\n"); 
	            bw.close();
            }
		} catch (IOException e) {
			// On IOException the flag stays false, so no flows are installed and the caller sees
			// false.
			LOG.warn("dnsdir: set EULA Accepted failed {}",e);
			return false;
		}
        
    	
    	// The flag must be set before setFlows, which otherwise returns at once.
    	EULA_Accepted=true;
    	setFlows();
    	return true;
    }

    
    //DS binding methods 
    protected void bindControllerService(ControllerService controllerService) {
        // Assigns the injected reference to the volatile field.
        this.controllerService = controllerService;
    }

    protected void unbindControllerService(ControllerService service) {
        // Clears the field only when the same instance is being unbound, so a late unbind of a
        // replaced service leaves the newer binding in place.
        if(controllerService == service) {
            controllerService = null;
        }
    }
    
    protected void bindAppService(AppService appService) {
        this.appService = appService;
    }

    protected void unbindAppService(AppService service) {
        // Same identity check as for the controller service.
        if(appService == service) {
            appService = null;
        }
    }
   

}
