// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.ip;

import java.util.Arrays;

/** A 48-bit MAC address, printed as six colon-separated hex bytes. */
public final class MacAddress {
    private final byte[] bytes;

    private MacAddress(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static MacAddress valueOf(byte[] bytes) {
        if (bytes.length != 6) {
            throw new IllegalArgumentException("not a MAC address: " + bytes.length + " bytes");
        }
        return new MacAddress(bytes);
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && Arrays.equals(bytes, ((MacAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
