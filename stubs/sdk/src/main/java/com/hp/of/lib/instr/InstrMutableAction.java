// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.instr;

import java.util.List;

public class InstrMutableAction extends Instruction {
    InstrMutableAction(InstructionType type) {
        super(type);
    }

    public InstrMutableAction addAction(Action action) {
        actions.add(action);
        return this;
    }

    public Instruction toImmutable() {
        Instruction instruction = new Instruction(type);
        instruction.actions = List.copyOf(actions);
        return instruction;
    }
}
