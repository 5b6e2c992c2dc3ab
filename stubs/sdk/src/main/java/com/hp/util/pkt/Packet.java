// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.pkt;

import java.util.List;

/** The layers of a decoded frame, outermost first. */
public class Packet {
    private final List<Protocol> layers;

    public Packet(List<Protocol> layers) {
        this.layers = List.copyOf(layers);
    }

    /** The layer with this id, or null when the packet has none. */
    @SuppressWarnings("unchecked")
    public <T extends Protocol> T get(ProtocolId id) {
        for (Protocol p : layers) {
            if (p.id() == id) {
                return (T) p;
            }
        }
        return null;
    }

    public boolean has(ProtocolId id) {
        return get(id) != null;
    }

    public Protocol innermost() {
        return layers.get(layers.size() - 1);
    }
}
