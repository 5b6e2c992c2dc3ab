// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.sdn.ui.misc;

/** A UI extension whose files lie under a resource path of its owner's class loader. */
public class SelfRegisteringUIExtension {
    private final String id;
    private final String resourcePath;
    private final Class<?> owner;

    public SelfRegisteringUIExtension(String id, String resourcePath, Class<?> owner) {
        this.id = id;
        this.resourcePath = resourcePath;
        this.owner = owner;
    }

    /** A file of this extension, or null when it has none of that name. */
    public java.io.InputStream open(String file) {
        return owner.getClassLoader().getResourceAsStream(resourcePath + "/" + file);
    }
}
