// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.match;

public enum OxmBasicFieldType {
    ETH_TYPE, IP_PROTO, IPV4_SRC, IPV4_DST, TCP_DST, UDP_SRC, UDP_DST
}
