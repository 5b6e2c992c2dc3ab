// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib;

public enum ProtocolVersion {
    V_1_0, V_1_3
}
