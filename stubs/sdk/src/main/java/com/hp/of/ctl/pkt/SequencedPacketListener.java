// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.ctl.pkt;

import com.hp.of.ctl.ErrorEvent;

public interface SequencedPacketListener {
    void event(MessageContext context);

    void errorEvent(ErrorEvent event);
}
