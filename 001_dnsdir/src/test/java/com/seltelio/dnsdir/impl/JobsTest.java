/*
 * Drives the manager through Fixture with a settings file that always ends with
 * PreferredDnsServer=127.0.0.2. The tests cover the EULA gate, flow refresh, switch connect and
 * disconnect, query redirection, response rewriting, shutdown, and flows for single ports. Checks
 * compare the toString text of the flow-mods and packet-outs the controller records, and the HTML
 * and CSV the manager renders.
 */
package com.seltelio.dnsdir.impl;

import static com.hp.of.lib.ProtocolVersion.V_1_0;
import static com.hp.of.lib.ProtocolVersion.V_1_3;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltelio.dnsdir.handlers.IpPacketHandler;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.pkt.ProtocolId;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 2-6, 9 and 13, with a settings file naming 127.0.0.2 as the preferred DNS server. */
public class JobsTest {
    static final String DP1 = "00:00:00:00:00:00:00:01";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The settings file is removed after each test so that later test classes, which may expect no
     * file, do not see this one.
     */
    @After
    public void removeSettings() {
        Fixture.SETTINGS.delete();
    }

    Fixture fixture(String... more) throws Exception {
        // copyOf adds one null slot at the end, which the preferred-server line fills, so any
        // extra settings come before it.
        String[] settings = Arrays.copyOf(more, more.length + 1);
        settings[more.length] = "PreferredDnsServer=127.0.0.2";
        return new Fixture(tmp.getRoot(), settings);
    }

    static DataPathId connect(Fixture f, String id, String manufacturer, String type) {
        DataPathId dpid = DataPathId.valueOf(id);
        f.controller.connect(new DataPathInfo(dpid, manufacturer, type, type), V_1_3);
        return dpid;
    }

    @Test
    public void eulaGatesTheRefreshAndAcceptanceIsRemembered() throws Exception {
        Fixture f = fixture();
        DataPathId dp = f.dataPath(DP1, V_1_3, "HP", "J9999A");
        f.start();
        try {
            // Before the EULA is accepted, the refresh task sends nothing to the switch.
            new CheckFlowTask().run();
            assertTrue(f.sent(dp).isEmpty());
            // Accepting returns true, writes dnsdir.eula in the app's unzip folder, and sends the
            // four flows right away.
            assertTrue(f.manager.setEULAAccepted());
            assertTrue(new File(f.apps.getAppUnzipDir("com.seltelio.dnsdir", "1.0.2"), "dnsdir.eula").exists());
            List<String> flows = f.sent(dp);
            assertEquals(4, flows.size());
            // Flow 2 matches replies coming from the preferred server, and flow 3 matches queries
            // addressed to it.
            assertTrue(flows.get(2).contains("udp_src=53, ipv4_src=127.0.0.2"));
            assertTrue(flows.get(3).contains("ipv4_dst=127.0.0.2"));
        } finally {
            f.stop();
        }

        // The second fixture rewrites the settings file but reuses the same apps folder. The EULA
        // file written above is therefore still found, and acceptance holds without accepting
        // again.
        Fixture again = fixture();
        again.start();
        assertTrue(again.manager.getEULAAccepted());
        again.stop();
    }

    @Test
    public void refreshResendsCaptureAndAllowFlowsAndLearningFlowOnlyWhileMacUnknown() throws Exception {
        // HardTimeout=2 puts hard=2 on the flows, and the test waits 2.6 s for them to be sent
        // again.
        Fixture f = fixture("HardTimeout=2");
        DataPathId dp = f.dataPath(DP1, V_1_3, "Acme", "S1");
        f.start();
        try {
            f.manager.setEULAAccepted();
            // A reply from the preferred server on port 7 lets the switch learn the server's MAC.
            // After that, a refresh sends only three flows (42200, 42199, 42201) and no learning
            // flow.
            f.packetIn(dp, 7, Fixture.udp(Fixture.SERVER_MAC, Fixture.CLIENT_MAC, "127.0.0.2", "127.0.0.10", 53, 40000,
                    Fixture.query(1, "example.com")));
            int before = f.sent(dp).size();
            Thread.sleep(2600);
            List<String> refresh = f.sent(dp).subList(before, before + 3);
            // An Acme switch gets table=-. The cookie is compared exactly as printed.
            assertTrue(refresh.get(0), refresh.get(0).contains("ADD,table=-,priority=42200,cookie=0xffffffffa4ec100b,hard=2"));
            assertTrue(refresh.get(0).contains("udp_dst=53]"));
            assertTrue(refresh.get(1).contains("priority=42199") && refresh.get(1).contains("udp_src=53]"));
            assertTrue(refresh.get(2).contains("priority=42201") && refresh.get(2).contains("ipv4_dst=127.0.0.2"));
        } finally {
            f.stop();
        }
    }

    @Test
    public void switchEventsSetAndClearFlowsOnIncludedOpenFlow13Datapaths() throws Exception {
        // The list names switches 11, 12 and 14 but not 13.
        Fixture f = fixture("DataPathIds=00:00:00:00:00:00:00:11, 00:00:00:00:00:00:00:12, 00:00:00:00:00:00:00:14");
        f.start();
        try {
            DataPathId hp = connect(f, "00:00:00:00:00:00:00:11", "HP", "J9999A");
            List<String> flows = f.sent(hp);
            assertEquals(4, flows.size());
            for (int i = 0; i < 3; i++) {
                // Flows 0 to 2 have priorities 42200, 42199 and 42198 and all send to CONTROLLER.
                // Flow 3, at 42201, sends queries for the preferred server out NORMAL.
                assertTrue(flows.get(i).startsWith("FLOW_MOD{ADD,table=100,priority=" + (42200 - i)));
                assertTrue(flows.get(i).endsWith("instructions=[APPLY_ACTIONS[OUTPUT:CONTROLLER/65535]]}"));
            }
            assertTrue(flows.get(3).startsWith("FLOW_MOD{ADD,table=100,priority=42201"));
            assertTrue(flows.get(3).endsWith("udp_dst=53, ipv4_dst=127.0.0.2],instructions=[APPLY_ACTIONS[OUTPUT:NORMAL]]}"));
            f.controller.disconnect(hp);
            // Disconnecting sends four deletes: 42201 in table 100 first, then 42200, 42199 and
            // 42198 with table=-.
            flows = f.sent(hp).subList(4, 8);
            assertTrue(flows.get(0).startsWith("FLOW_MOD{DELETE,table=100,priority=42201"));
            for (int i = 1; i < 4; i++) {
                assertTrue(flows.get(i).startsWith("FLOW_MOD{DELETE,table=-,priority=" + (42201 - i)));
            }

            // Switch 12 is listed but not HP, so it gets table=-. Switch 13 is HP but not listed,
            // so nothing is sent. Switch 14 is listed but speaks 1.0, so nothing is sent either.
            assertTrue(f.sent(connect(f, "00:00:00:00:00:00:00:12", "Acme", "J9999A")).get(0).contains("table=-"));
            assertTrue(f.sent(connect(f, "00:00:00:00:00:00:00:13", "HP", "J9999A")).isEmpty());
            DataPathId v10 = DataPathId.valueOf("00:00:00:00:00:00:00:14");
            f.controller.connect(new DataPathInfo(v10, "HP", "J9999A", "J9999A"), V_1_0);
            assertTrue(f.sent(v10).isEmpty());
        } finally {
            f.stop();
        }
    }

    @Test
    public void allowFlowAndItsDeleteNameTheSameTable() throws Exception {
        Fixture f = fixture();
        f.start();
        try {
            // An HP switch of type XJ9000 gets table=- (see 428), unlike HP J9999A. Its add at
            // index 3 and its delete at index 4 must name the same table.
            DataPathId dp = connect(f, "00:00:00:00:00:00:00:21", "HP", "XJ9000");
            f.controller.disconnect(dp);
            List<String> flows = f.sent(dp);
            assertTrue(flows.get(3).startsWith("FLOW_MOD{ADD,table=-,priority=42201"));
            assertTrue(flows.get(4).startsWith("FLOW_MOD{DELETE,table=-,priority=42201"));
        } finally {
            f.stop();
        }
    }

    @Test
    public void queryToAnotherServerIsRedirectedToThePreferredOne() throws Exception {
        // PreferredDnsPort=5353 changes the destination port that redirected queries are rewritten
        // to.
        Fixture f = fixture("PreferredDnsPort=5353");
        DataPathId dp = f.dataPath(DP1, V_1_3, "HP", "J9999A");
        f.start();
        try {
            byte[] query = Fixture.udp(Fixture.CLIENT_MAC, Fixture.ASKED_MAC, "127.0.0.10", "127.0.0.53", 40002, 53,
                    Fixture.query(0x1234, "example.com"));
            assertTrue(f.packetIn(dp, 3, query));
            String out = f.sent(dp).get(0);
            // The server's MAC is still unknown here, so the rewritten query is flooded.
            assertTrue(out.startsWith("PACKET_OUT{buffer=NO_BUFFER,in_port=CONTROLLER,actions=[OUTPUT:FLOOD]"));
            byte[] data = Fixture.data(out);
            // The destination MAC in bytes 0 to 5 is unchanged. The IPv4 destination at bytes 30
            // to 33 and the UDP destination port at byte 36 are rewritten, and the header checksum
            // is recomputed.
            assertArrayEquals(Arrays.copyOf(query, 6), Arrays.copyOf(data, 6));
            assertEquals("127.0.0.2", IpAddress.valueOf(Arrays.copyOfRange(data, 30, 34)).toString());
            assertEquals(5353, ByteBuffer.wrap(data).getShort(36));
            assertTrue(Fixture.checksumOk(data));
            // The expected row is: asked server, redirected server, ID 4660 (0x1234), name, type
            // A, client, client port, and 3, the port the query came in on.
            assertTrue(f.manager.getResponseTables().contains(
                    "<td>127.0.0.53</td><td>127.0.0.2</td><td>4660</td><td>example.com</td><td>A</td><td>127.0.0.10</td><td>40002</td><td>3</td>"));

            // A query already addressed to the preferred server is not blocked and produces no
            // packet-out, so the count stays at 1.
            assertFalse(f.packetIn(dp, 3, Fixture.udp(Fixture.CLIENT_MAC, Fixture.SERVER_MAC, "127.0.0.10", "127.0.0.2",
                    40003, 53, Fixture.query(0x1235, "example.com"))));
            assertEquals(1, f.sent(dp).size());
        } finally {
            f.stop();
        }
    }

    @Test
    public void responseGetsTheAskedServerBackAndGoesToHistory() throws Exception {
        Fixture f = fixture();
        DataPathId dp = f.dataPath(DP1, V_1_3, "HP", "J9999A");
        f.start();
        try {
            f.packetIn(dp, 3, Fixture.udp(Fixture.CLIENT_MAC, Fixture.ASKED_MAC, "127.0.0.10", "127.0.0.53", 40004, 53,
                    Fixture.query(0x2222, "example.org")));
            byte[] response = Fixture.udp(Fixture.SERVER_MAC, Fixture.CLIENT_MAC, "127.0.0.2", "127.0.0.10", 53, 40004,
                    Fixture.query(0x2222, "example.org"));
            // The reply comes back on port 7 and is sent out port 3, where the client's query came
            // in.
            assertTrue(f.packetIn(dp, 7, response));
            List<String> sent = f.sent(dp);
            String out = sent.get(sent.size() - 1);
            assertTrue(out.contains("actions=[OUTPUT:3]"));
            byte[] data = Fixture.data(out);
            assertArrayEquals(Arrays.copyOf(response, 12), Arrays.copyOf(data, 12));
            assertEquals("127.0.0.53", IpAddress.valueOf(Arrays.copyOfRange(data, 26, 30)).toString());
            assertEquals(53, ByteBuffer.wrap(data).getShort(34));
            assertTrue(Fixture.checksumOk(data));
            assertTrue(f.manager.getHistoryCsv().contains(",127.0.0.53,127.0.0.2,8738,example.org,A,127.0.0.10,40004,127.0.0.2 \r\n"));
            assertTrue(f.manager.getResponseTables().contains("<td>40004</td><td>127.0.0.2</td></tr>"));
        } finally {
            f.stop();
        }
    }

    @Test
    public void stopClearsFlowsAndRemovesListeners() throws Exception {
        Fixture f = fixture();
        DataPathId dp = f.dataPath(DP1, V_1_3, "Acme", "S1");
        f.start();
        f.manager.setEULAAccepted();
        f.stop();
        List<String> flows = f.sent(dp);
        // There are seven messages: four from accepting the EULA, then three deletes at stop, for
        // 42201, 42200 and 42199, all with table=- on this Acme switch.
        assertEquals(7, flows.size());
        assertTrue(flows.get(4).startsWith("FLOW_MOD{DELETE,table=-,priority=42201"));
        assertTrue(flows.get(5).startsWith("FLOW_MOD{DELETE,table=-,priority=42200"));
        assertTrue(flows.get(6).startsWith("FLOW_MOD{DELETE,table=-,priority=42199"));

        // After stop, a new switch gets no flows and packet-ins are no longer blocked, so the
        // listeners are gone.
        assertTrue(f.sent(connect(f, "00:00:00:00:00:00:00:31", "Acme", "S1")).isEmpty());
        assertFalse(f.packetIn(dp, 3, Fixture.udp(Fixture.CLIENT_MAC, Fixture.ASKED_MAC, "127.0.0.10", "127.0.0.53",
                40005, 53, Fixture.query(0x3333, "example.net"))));
        assertEquals(7, f.sent(dp).size());
    }

    @Test
    public void allowFlowForOnePortGoesToTable100OnHpJ9Only() throws Exception {
        Fixture f = fixture();
        DataPathId hp = f.dataPath(DP1, V_1_3, "HP", "J9999A");
        DataPathId other = f.dataPath("00:00:00:00:00:00:00:02", V_1_3, "Acme", "J9999A");
        // The handler is built straight on the controller, without starting the manager.
        IpPacketHandler handler = new IpPacketHandler(f.controller);
        handler.installFlow(ProtocolId.TCP, PortNumber.valueOf(8080), hp);
        handler.installFlow(ProtocolId.UDP, PortNumber.valueOf(5000), other);
        // On an HP J9999A switch, the single-port allow flow goes to table 100 at priority 100 and
        // outputs NORMAL; on the Acme switch it gets table=-.
        assertTrue(f.sent(hp).get(0).startsWith("FLOW_MOD{ADD,table=100,priority=100"));
        assertTrue(f.sent(hp).get(0).endsWith("match=[eth_type=IPv4, ip_proto=TCP, tcp_dst=8080],instructions=[APPLY_ACTIONS[OUTPUT:NORMAL]]}"));
        assertTrue(f.sent(other).get(0).startsWith("FLOW_MOD{ADD,table=-,priority=100"));
        assertTrue(f.sent(other).get(0).contains("ip_proto=UDP, udp_dst=5000]"));
    }
}
