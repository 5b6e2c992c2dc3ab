// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.dt;

public record TableId(int id) {
    public static TableId valueOf(int id) {
        if (id < 0 || id > 0xFF) {
            throw new IllegalArgumentException("table id out of range: " + id);
        }
        return new TableId(id);
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }
}
