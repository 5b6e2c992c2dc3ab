// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.sdn.app;

public record Application(String id, String version) {
}
