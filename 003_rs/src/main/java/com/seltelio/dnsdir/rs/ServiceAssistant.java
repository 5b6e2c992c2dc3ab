/*
 * Links the OSGi component runtime to the shared ServiceLocator. As DnsDirectorService instances
 * appear or disappear, the runtime calls the bind and unbind methods, which register or unregister
 * each instance and its properties with the locator, so REST resources can look it up.
 */
package com.seltelio.dnsdir.rs;

import com.seltelio.dnsdir.api.DnsDirectorService;
import com.hp.sdn.rs.misc.ServiceLocator;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.References;

@Component(
		immediate=true, 
		specVersion="1.1"
		)
@References({
	// Optional, multiple and dynamic: the component starts with no service bound and gets bind and
	// unbind calls at runtime without being restarted.
	@Reference(
			name = "DnsDirectorService", 
			referenceInterface = DnsDirectorService.class,
			cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
			policy = ReferencePolicy.DYNAMIC
			)
})
public class ServiceAssistant {
	
	private ServiceLocator sl = ServiceLocator.INSTANCE;
	
	protected void bindDnsDirectorService(DnsDirectorService s, Map<String,Object> props) {
		sl.register(DnsDirectorService.class, s, props);
	}

	protected void unbindDnsDirectorService(DnsDirectorService s) {
		sl.unregister(DnsDirectorService.class, s);		
	}
}
