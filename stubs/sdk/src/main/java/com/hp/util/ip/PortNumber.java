// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.ip;

/** A 16-bit transport port number. */
public record PortNumber(int number) {
    public PortNumber {
        if (number < 0 || number > 0xFFFF) {
            throw new IllegalArgumentException("port out of range: " + number);
        }
    }

    public static PortNumber valueOf(int number) {
        return new PortNumber(number);
    }

    public int getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return Integer.toString(number);
    }
}
