// Stand-in for the SDN controller SDK, which cannot be had here: only what the app calls.
package com.hp.util.pkt;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * Decodes untagged Ethernet II frames carrying IPv4 with UDP or TCP. A UDP datagram to port 53
 * gets a DNS layer; every other payload ends in an UnknownProtocol layer.
 */
public final class Codec {
    private static final int ETH_HEADER = 14;

    private Codec() {
    }

    /**
     * Only IPv4 with TCP or UDP is parsed here; the SDK's codec also decodes protocols such as ARP
     * and ICMP, which this stub leaves as UnknownProtocol bytes after the Ethernet or IP header.
     */
    public static Packet decodeEthernet(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        List<Protocol> layers = new ArrayList<>();
        layers.add(new Ethernet(MacAddress.valueOf(Arrays.copyOfRange(frame, 6, 12))));
        int offset = ETH_HEADER;
        int end = frame.length;
        if ((buf.getShort(12) & 0xFFFF) == 0x0800) {
            end = Math.min(end, ETH_HEADER + (buf.getShort(ETH_HEADER + 2) & 0xFFFF));
            int protocol = frame[ETH_HEADER + 9] & 0xFF;
            layers.add(new Ip(IpAddress.valueOf(Arrays.copyOfRange(frame, ETH_HEADER + 12, ETH_HEADER + 16)),
                    IpAddress.valueOf(Arrays.copyOfRange(frame, ETH_HEADER + 16, ETH_HEADER + 20))));
            offset += (frame[ETH_HEADER] & 0x0F) * 4;
            if (protocol == 6 || protocol == 17) {
                PortNumber src = PortNumber.valueOf(buf.getShort(offset) & 0xFFFF);
                PortNumber dst = PortNumber.valueOf(buf.getShort(offset + 2) & 0xFFFF);
                if (protocol == 6) {
                    layers.add(new Tcp(src, dst));
                    offset += ((frame[offset + 12] >> 4) & 0x0F) * 4;
                } else {
                    layers.add(new Udp(src, dst));
                    offset += 8;
                    if (dst.getNumber() == 53 && decodeDns(Arrays.copyOfRange(frame, offset, end), layers)) {
                        return new Packet(layers);
                    }
                }
            }
        }
        if (offset < end) {
            layers.add(new UnknownProtocol(Arrays.copyOfRange(frame, offset, end)));
        }
        return new Packet(layers);
    }

    private static boolean decodeDns(byte[] payload, List<Protocol> layers) {
        try {
            Message message = new Message(payload);
            List<Record> questions = message.getSection(Section.QUESTION);
            Dns.Query[] queries = new Dns.Query[questions.size()];
            for (int i = 0; i < queries.length; i++) {
                Record q = questions.get(i);
                queries[i] = new Dns.Query(q.getName().toString(true), new Dns.RecordType(q.getType()));
            }
            int opcode = message.getHeader().getOpcode();
            Dns.OpCode[] codes = Dns.OpCode.values();
            layers.add(new Dns(message.getHeader().getID(), opcode < codes.length ? codes[opcode] : Dns.OpCode.UNASSIGNED,
                    queries));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
