// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.api;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
