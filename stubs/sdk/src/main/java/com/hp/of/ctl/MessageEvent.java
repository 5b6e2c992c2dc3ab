// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.ctl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OpenflowMessage;

/** A message that arrived from a datapath. */
public record MessageEvent(DataPathId dpid, OpenflowMessage msg) {
}
