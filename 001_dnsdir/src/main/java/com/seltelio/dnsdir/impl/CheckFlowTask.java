package com.seltelio.dnsdir.impl;

import java.util.TimerTask;

//This class is performed on a timer to ensure that the flow timeout is set properly
//if the HARD_TIMEOUT is set to 20 minutes, then a timer will send out the flows 
//to the switch every 10 minutes, ensuring that they will never expire and instead 
//be renewed. This approach ensures that any new switches will get the new flows... 
//in this case when this bundle is first started up, each datapath gets new 
// flows to send DNS requests to be captured.

public class CheckFlowTask extends TimerTask{

    /**
     * Runs on the manager's Timer thread, first 2 s after activation and then every HARD_TIMEOUT/2
     * seconds.
     */
    public void run() {
        DnsDirectorManager.setFlows();
    }
}
