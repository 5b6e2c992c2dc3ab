/*
 * Declares a service contract of DNS director settings read through getters, plus two
 * argument-free boolean operations.
 */
package com.seltelio.dnsdir.api;

public interface DnsDirectorService {

    public String getResponseTables();

    public Integer getPreferredAltitude();

    public String getDataPathIds();
    
    public Integer getIpFlowTimeout();
    public String getPreferredDnsServer();
    public Integer getPreferredDnsPort();

    public Integer getDnsFlowPriority();
    public Integer getDnsCacheSize();
    public Integer getDnsHistorySize();
    public Integer getDnsRequestTimeout();
    
    public String getHistoryCsv();
    
    /**
     * Takes no arguments, so a boolean is the only outcome reported to callers.
     */
    public boolean setProperties();
    public boolean getEULAAccepted();
    public boolean setEULAAccepted();

}
