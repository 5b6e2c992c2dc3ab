/*
 * Builds a test world around a DnsDirectorManager: a controller object, an app service with the
 * app installed in a temporary folder, and an optional settings file at a fixed path. Tests add
 * datapaths, call start, feed frames through packetIn, and read what the controller recorded
 * through sent. It also has static helpers that build UDP frames carrying dnsjava queries, pull
 * the frame out of a packet-out's text, and check the IPv4 header checksum.
 */
package com.seltelio.dnsdir.impl;

import com.seltelio.dnsdir.handlers.DnsPacketHandler;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

import stubs.controller.StandInAppService;
import stubs.controller.StandInController;

/** Joins the app to the stand-in controller as the controller's component runtime does. */
class Fixture {
    /**
     * This is a fixed absolute path that every test shares, so tests must be able to write there
     * and cannot run at the same time.
     */
    static final File SETTINGS = new File("/etc/seltelio/dnsdir.properties");
    static final String CLIENT_MAC = "02:00:00:00:00:0a", SERVER_MAC = "02:00:00:00:00:02", ASKED_MAC = "02:00:00:00:00:35";

    final StandInController controller = new StandInController();
    final StandInAppService apps;
    final DnsDirectorManager manager = new DnsDirectorManager();

    /** settings: lines of the settings file, or null for none. */
    Fixture(File appsDir, String... settings) throws IOException {
        // Any file left by an earlier test is removed first, so a null settings array really means
        // no file.
        Files.deleteIfExists(SETTINGS.toPath());
        if (settings != null) {
            SETTINGS.getParentFile().mkdirs();
            Files.write(SETTINGS.toPath(), List.of(settings));
        }
        // These stores are static and shared by every handler, so they are emptied to stop MACs
        // and ports learned in an earlier test from changing this one.
        DnsPacketHandler.macstore.clear();
        DnsPacketHandler.bpnstore.clear();
        apps = new StandInAppService(appsDir);
        // JobsTest looks for the EULA file under the unzip folder of this app id and version.
        apps.install("com.seltelio.dnsdir", "1.0.2");
    }

    DataPathId dataPath(String id, ProtocolVersion version, String manufacturer, String type) {
        DataPathId dpid = DataPathId.valueOf(id);
        // addDataPath registers a switch without calling connect; tests use it for switches that
        // are present before start, and use controller.connect for switch events after it.
        controller.addDataPath(new DataPathInfo(dpid, manufacturer, type, manufacturer + " " + type), version);
        return dpid;
    }

    void start() {
        // Both services are bound before activate is called.
        manager.bindControllerService(controller);
        manager.bindAppService(apps);
        manager.activate(Map.of("component.name", "dnsdir"));
    }

    void stop() {
        manager.deactivate();
    }

    List<String> sent(DataPathId dpid) {
        return controller.sent(dpid).stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * The controller's answer is passed straight back; tests read true as "packet-in blocked".
     */
    boolean packetIn(DataPathId dpid, int inPort, byte[] frame) {
        return controller.packetIn(dpid, BigPortNumber.valueOf(inPort), frame);
    }

    /** The frame a packet-out carries. */
    static byte[] data(String packetOut) {
        // The hex is taken from the packet-out's toString text. The result of find is not checked,
        // so text without "data=" makes group throw IllegalStateException.
        Matcher m = Pattern.compile("data=([0-9a-f]*)").matcher(packetOut);
        m.find();
        return HexFormat.of().parseHex(m.group(1));
    }

    static byte[] query(int id, String name) throws IOException {
        // The query asks for an A record in class IN; the ID is set after the message is built.
        Message q = Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN));
        q.getHeader().setID(id);
        return q.toWire();
    }

    /** An untagged Ethernet II frame with IPv4 (no options) and UDP. */
    static byte[] udp(String srcMac, String dstMac, String srcIp, String dstIp, int srcPort, int dstPort, byte[] payload) {
        // 42 bytes is 14 for Ethernet, 20 for IPv4 and 8 for UDP, with the payload appended after
        // them.
        ByteBuffer b = ByteBuffer.allocate(42 + payload.length);
        b.put(HexFormat.ofDelimiter(":").parseHex(dstMac)).put(HexFormat.ofDelimiter(":").parseHex(srcMac)).putShort((short) 0x0800);
        // 0x45 means IPv4 with a five-word header. Total length is 28 plus the payload. ID, flags
        // and fragment offset are zero, TTL is 64, protocol 17 is UDP, and the header checksum is
        // left at 0, so checksumOk fails on this frame until the checksum is recomputed.
        b.put((byte) 0x45).put((byte) 0).putShort((short) (28 + payload.length)).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0);
        b.put(IpAddress.valueOf(srcIp).toByteArray()).put(IpAddress.valueOf(dstIp).toByteArray());
        // The UDP length is 8 plus the payload; the checksum field is fixed at 0x1234.
        b.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + payload.length)).putShort((short) 0x1234);
        return b.put(payload).array();
    }

    /** True when the IPv4 header checksum of the frame is right. */
    static boolean checksumOk(byte[] frame) {
        ByteBuffer b = ByteBuffer.wrap(frame);
        int sum = 0;
        // Bytes 14 to 33 are the 20-byte IPv4 header, read as ten 16-bit words, the checksum
        // included.
        for (int i = 14; i < 34; i += 2) {
            sum += b.getShort(i) & 0xFFFF;
        }
        // One fold of the carry is enough here. For example, a sum of 0x2FFFD folds to 0xFFFD + 2
        // = 0xFFFF, which means the checksum is correct.
        return ((sum & 0xFFFF) + (sum >> 16)) == 0xFFFF;
    }
}
