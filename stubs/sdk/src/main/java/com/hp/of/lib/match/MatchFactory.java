// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.match;

import com.hp.of.lib.ProtocolVersion;

public final class MatchFactory {
    private MatchFactory() {
    }

    public static MutableMatch createMatch(ProtocolVersion version) {
        return new MutableMatch();
    }
}
