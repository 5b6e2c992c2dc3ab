// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.instr;

import com.hp.of.lib.ProtocolVersion;

public final class InstructionFactory {
    private InstructionFactory() {
    }

    public static InstrMutableAction createMutableInstruction(ProtocolVersion version, InstructionType type) {
        return new InstrMutableAction(type);
    }
}
