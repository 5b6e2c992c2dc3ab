package com.seltelio.dnsdir.ui.rs;

import com.seltelio.dnsdir.api.DnsDirectorService;
import com.hp.sdn.rs.misc.ServiceLocator;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.References;

/**
 * Assists in finding the instance of the DNS Director service.
 */
@Component(immediate = true, specVersion = "1.1")
@References(@Reference(name = "DnsDirectorService", referenceInterface = DnsDirectorService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE))
public class ServiceAssistant {

    // The service locator singleton
    private ServiceLocator sl = ServiceLocator.INSTANCE;

    /**
     * DNS Director service reference binder
     * 
     * @param s the DNS Director service
     * @param properties OSGi service properties
     */
    protected void bindDnsDirectorService(DnsDirectorService s, Map<String, Object> properties) {
        sl.register(DnsDirectorService.class, s, properties);
    }

    /**
     * DNS Director service reference unbinder
     * 
     * @param s the DNS Director service
     */
    protected void unbindDnsDirectorService(DnsDirectorService s) {
        sl.unregister(DnsDirectorService.class, s);
    }
}
