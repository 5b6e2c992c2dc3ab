// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.instr;

import java.util.ArrayList;
import java.util.List;

public class Instruction {
    protected final InstructionType type;
    protected List<Action> actions = new ArrayList<>();

    Instruction(InstructionType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type + actions.toString();
    }
}
