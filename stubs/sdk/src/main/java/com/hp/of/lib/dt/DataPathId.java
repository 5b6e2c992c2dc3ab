// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.dt;

/** A 64-bit datapath id; its text form is eight colon-separated hex bytes. */
public record DataPathId(long id) {
    public static DataPathId valueOf(String text) {
        String hex = text.replace(":", "");
        if (!hex.matches("[0-9a-fA-F]{1,16}")) {
            throw new IllegalArgumentException("not a datapath id: " + text);
        }
        return new DataPathId(Long.parseUnsignedLong(hex, 16));
    }

    @Override
    public String toString() {
        return String.format("%016x", id).replaceAll("(..)(?!$)", "$1:");
    }
}
