// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.dt;

public record BufferId(long id) {
    public static final BufferId NO_BUFFER = new BufferId(0xFFFFFFFFL);

    @Override
    public String toString() {
        return id == NO_BUFFER.id ? "NO_BUFFER" : Long.toString(id);
    }
}
