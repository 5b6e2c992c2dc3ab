// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;

import java.util.ArrayList;
import java.util.List;

public class OfmFlowMod extends OpenflowMessage {
    protected FlowModCommand command;
    protected TableId tableId;
    protected int priority;
    protected long cookie;
    protected int hardTimeout;
    protected int idleTimeout;
    protected BufferId bufferId;
    protected Match match;
    protected List<Instruction> instructions = new ArrayList<>();

    OfmFlowMod(ProtocolVersion version) {
        super(version);
    }

    OfmFlowMod(OfmFlowMod o) {
        this(o.version);
        command = o.command;
        tableId = o.tableId;
        priority = o.priority;
        cookie = o.cookie;
        hardTimeout = o.hardTimeout;
        idleTimeout = o.idleTimeout;
        bufferId = o.bufferId;
        match = o.match;
        instructions = List.copyOf(o.instructions);
    }

    @Override
    public String toString() {
        return "FLOW_MOD{" + command + ",table=" + (tableId == null ? "-" : tableId) + ",priority=" + priority
                + ",cookie=0x" + Long.toHexString(cookie) + ",hard=" + hardTimeout + ",idle=" + idleTimeout
                + ",buffer=" + bufferId + ",match=" + match + ",instructions=" + instructions + "}";
    }
}
