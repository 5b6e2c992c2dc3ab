/*
 * Registers the dnsdir user interface by passing an identifier, a resource path and this class to
 * the self-registering base class.
 */
package com.seltelio.dnsdir.ui;

import com.hp.sdn.ui.misc.SelfRegisteringUIExtension;

import org.apache.felix.scr.annotations.Component;

/**
 * Registers the DNS Director user interface.
 */
@Component
public class UIExtension extends SelfRegisteringUIExtension {

    public UIExtension() {
        super("dnsdir", "com/seltelio/dnsdir/ui", UIExtension.class);
    }
}
