// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.ip;

/** A 32-bit (unsigned) switch port number. */
public record BigPortNumber(long number) {
    public BigPortNumber {
        if (number < 0 || number > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("port out of range: " + number);
        }
    }

    public static BigPortNumber valueOf(long number) {
        return new BigPortNumber(number);
    }

    @Override
    public String toString() {
        return Long.toString(number);
    }
}
