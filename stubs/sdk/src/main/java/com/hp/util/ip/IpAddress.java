// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** An IPv4 or IPv6 address; IPv4 prints as a dotted quad. */
public final class IpAddress {
    public static final IpAddress UNDETERMINED_IPv4 = valueOf(new byte[4]);

    private final byte[] bytes;

    private IpAddress(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static IpAddress valueOf(byte[] bytes) {
        if (bytes.length != 4 && bytes.length != 16) {
            throw new IllegalArgumentException("not an IP address: " + bytes.length + " bytes");
        }
        return new IpAddress(bytes);
    }

    public static IpAddress valueOf(InetAddress address) {
        return valueOf(address.getAddress());
    }

    public static IpAddress valueOf(String text) {
        if (!text.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("not an IP address: " + text);
        }
        try {
            return valueOf(InetAddress.getByName(text));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an IP address: " + text, e);
        }
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public String toShortString() {
        return toString();
    }

    @Override
    public String toString() {
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && Arrays.equals(bytes, ((IpAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
