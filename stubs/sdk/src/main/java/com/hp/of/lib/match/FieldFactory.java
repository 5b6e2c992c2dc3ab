// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.match;

import com.hp.of.lib.ProtocolVersion;

public final class FieldFactory {
    private FieldFactory() {
    }

    public static MatchField createBasicField(ProtocolVersion version, OxmBasicFieldType type, Object value) {
        return new MatchField(type, value);
    }
}
