// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

public abstract class OpenflowMessage {
    protected final ProtocolVersion version;

    protected OpenflowMessage(ProtocolVersion version) {
        this.version = version;
    }
}
