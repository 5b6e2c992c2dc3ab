// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;

public class OfmMutableFlowMod extends OfmFlowMod {
    OfmMutableFlowMod(ProtocolVersion version) {
        super(version);
    }

    public OfmMutableFlowMod command(FlowModCommand command) {
        this.command = command;
        return this;
    }

    public OfmMutableFlowMod tableId(TableId tableId) {
        this.tableId = tableId;
        return this;
    }

    public OfmMutableFlowMod priority(int priority) {
        this.priority = priority;
        return this;
    }

    public OfmMutableFlowMod cookie(long cookie) {
        this.cookie = cookie;
        return this;
    }

    public OfmMutableFlowMod hardTimeout(int seconds) {
        this.hardTimeout = seconds;
        return this;
    }

    public OfmMutableFlowMod idleTimeout(int seconds) {
        this.idleTimeout = seconds;
        return this;
    }

    public OfmMutableFlowMod bufferId(BufferId bufferId) {
        this.bufferId = bufferId;
        return this;
    }

    public OfmMutableFlowMod match(Match match) {
        this.match = match;
        return this;
    }

    public OfmMutableFlowMod addInstruction(Instruction instruction) {
        instructions.add(instruction);
        return this;
    }

    /**
     * Here the mutable flow mod stays writable after this call; the SDK invalidates it, so later
     * setters there throw InvalidMutableException.
     */
    public OpenflowMessage toImmutable() {
        return new OfmFlowMod(this);
    }
}
