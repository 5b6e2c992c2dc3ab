// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.match;

import java.util.List;

public class MutableMatch extends Match {
    public MutableMatch addField(MatchField field) {
        fields.add(field);
        return this;
    }

    public Match toImmutable() {
        Match match = new Match();
        match.fields = List.copyOf(fields);
        return match;
    }
}
