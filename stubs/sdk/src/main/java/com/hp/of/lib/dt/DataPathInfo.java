// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.of.lib.dt;

public record DataPathInfo(DataPathId dpid, String manufacturerDescription, String deviceTypeName,
        String hardwareDescription) {
}
