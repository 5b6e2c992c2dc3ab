// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.instr;

import com.hp.of.lib.msg.Port;
import com.hp.util.ip.BigPortNumber;

/** An action on a port; maxLen is how much of the packet goes to the controller. */
public record Action(ActionType type, BigPortNumber port, int maxLen) {
    @Override
    public String toString() {
        return type + ":" + Port.label(port) + (port.equals(Port.CONTROLLER) ? "/" + maxLen : "");
    }
}
