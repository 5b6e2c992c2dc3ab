// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.ctl;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;

public record DataPathEvent(OpenflowEventType type, DataPathId dpid, ProtocolVersion negotiated) {
}
