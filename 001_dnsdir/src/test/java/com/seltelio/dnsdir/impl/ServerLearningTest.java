package com.seltelio.dnsdir.impl;

import static com.hp.of.lib.ProtocolVersion.V_1_3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltelio.dnsdir.handlers.DnsPacketHandler;
import com.hp.of.lib.dt.DataPathId;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 7, in a class of its own since the request cache is shared by every handler. */
public class ServerLearningTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void removeSettings() {
        Fixture.SETTINGS.delete();
    }

    @Test
    public void responseFromPreferredServerTeachesItsMacUntilTheCacheIsFull() throws Exception {
        Fixture f = new Fixture(tmp.getRoot(), "PreferredDnsServer=127.0.0.2", "DnsCacheSize=1");
        DataPathId dp = f.dataPath("00:00:00:00:00:00:00:01", V_1_3, "HP", "J9999A");
        f.start();
        try {
            byte[] response = Fixture.udp(Fixture.SERVER_MAC, Fixture.CLIENT_MAC, "127.0.0.2", "127.0.0.10", 53, 40000,
                    Fixture.query(1, "example.com"));
            // The same reply is sent twice, yet only one message goes out: the delete of the 42198
            // flow that matches replies from the server. Learning therefore happens once.
            f.packetIn(dp, 7, response);
            f.packetIn(dp, 7, response);
            List<String> sent = f.sent(dp);
            assertEquals(1, sent.size());
            assertTrue(sent.get(0).startsWith("FLOW_MOD{DELETE,table=-,priority=42198"));
            assertTrue(sent.get(0).contains("udp_src=53, ipv4_src=127.0.0.2]"));

            f.packetIn(dp, 3, Fixture.udp(Fixture.CLIENT_MAC, Fixture.ASKED_MAC, "127.0.0.10", "127.0.0.53", 40001, 53,
                    Fixture.query(2, "example.com")));
            // The first redirected query goes out port 7, where the server's reply arrived, with
            // its destination MAC set to the server's learned MAC.
            String out = f.sent(dp).get(1);
            assertTrue(out.contains("actions=[OUTPUT:7]"));
            assertEquals(Fixture.SERVER_MAC.replace(":", ""), HexFormat.of().formatHex(Arrays.copyOf(Fixture.data(out), 6)));

            // With a cache of one entry, query 2 already fills it. When query 3 arrives, the
            // switch's learned entry is dropped from macstore and the query is flooded again.
            f.packetIn(dp, 3, Fixture.udp(Fixture.CLIENT_MAC, Fixture.ASKED_MAC, "127.0.0.10", "127.0.0.53", 40002, 53,
                    Fixture.query(3, "example.com")));
            assertFalse(DnsPacketHandler.macstore.containsKey(dp));
            assertTrue(f.sent(dp).get(2).contains("actions=[OUTPUT:FLOOD]"));
        } finally {
            f.stop();
        }
    }
}
