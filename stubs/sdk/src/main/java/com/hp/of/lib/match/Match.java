// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.match;

import java.util.ArrayList;
import java.util.List;

public class Match {
    protected List<MatchField> fields = new ArrayList<>();

    @Override
    public String toString() {
        return fields.toString();
    }
}
