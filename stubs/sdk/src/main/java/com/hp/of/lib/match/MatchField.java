// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.match;

public record MatchField(OxmBasicFieldType type, Object value) {
    @Override
    public String toString() {
        return type.name().toLowerCase() + "=" + value;
    }
}
