// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.instr;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.BigPortNumber;

public final class ActionFactory {
    private ActionFactory() {
    }

    public static Action createAction(ProtocolVersion version, ActionType type, BigPortNumber port) {
        return createAction(version, type, port, 0);
    }

    public static Action createAction(ProtocolVersion version, ActionType type, BigPortNumber port, int maxLen) {
        return new Action(type, port, maxLen);
    }
}
