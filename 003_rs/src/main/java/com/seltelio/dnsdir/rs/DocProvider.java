/*
 * Registers REST documentation for dnsdirector, loading the rsdoc resources through this bundle's
 * class loader.
 */
package com.seltelio.dnsdir.rs;

import com.hp.sdn.adm.rsdoc.SelfRegisteringRSDocProvider;

import org.apache.felix.scr.annotations.Component;

@Component
public class DocProvider extends SelfRegisteringRSDocProvider {
	
	public DocProvider() {
		super("dnsdirector", "rsdoc", DocProvider.class.getClassLoader());
	}

}
