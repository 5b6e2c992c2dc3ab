// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.sdn.adm.rsdoc;

/** REST documentation of one resource, read from a folder through a class loader. */
public class SelfRegisteringRSDocProvider {
    private final String name;
    private final String path;
    private final ClassLoader loader;

    public SelfRegisteringRSDocProvider(String name, String path, ClassLoader loader) {
        this.name = name;
        this.path = path;
        this.loader = loader;
    }
}
