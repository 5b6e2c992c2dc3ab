/*
 * Starts the manager with no settings file and checks its defaults and which datapaths it takes
 * on. One test connects a switch after start and sends a query, which should be blocked. The other
 * registers another DIRECTOR packet listener at altitude 59999 before start, and checks that the
 * app still blocks the query and that the other listener is still called.
 */
package com.seltelio.dnsdir.impl;

import static com.hp.of.lib.ProtocolVersion.V_1_0;
import static com.hp.of.lib.ProtocolVersion.V_1_3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.of.ctl.ErrorEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 1, with no settings file. */
public class ActivateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startKeepsDefaultsRegistersIncludedDatapathsAndListeners() throws Exception {
        // The cast makes the varargs array itself null, which Fixture reads as "write no settings
        // file".
        Fixture f = new Fixture(tmp.getRoot(), (String[]) null);
        DataPathId hp = f.dataPath("00:00:00:00:00:00:00:01", V_1_3, "HP", "J9999A");
        // An OpenFlow 1.0 switch, which the assertion at 149 expects to be left out of the
        // designated list.
        DataPathId old = f.dataPath("00:00:00:00:00:00:00:02", V_1_0, "HP", "J9999A");
        f.start();
        try {
            assertEquals("0.0.0.0", f.manager.getPreferredDnsServer());
            assertEquals(Integer.valueOf(53), f.manager.getPreferredDnsPort());
            assertEquals(Integer.valueOf(60), f.manager.getDnsRequestTimeout());
            assertFalse(f.manager.getEULAAccepted());
            // This is the exact rendering expected: "all", then only the 1.3 switch, marked
            // active.
            assertEquals("all<br/>&nbsp;<b>" + hp + " -- HP J9999A (active)</b> <br/>", f.manager.getDataPathIds());
            assertFalse(f.manager.getDataPathIds().contains(old.toString()));

            DataPathId later = DataPathId.valueOf("00:00:00:00:00:00:00:03");
            f.controller.connect(new DataPathInfo(later, "HP", "J9999A", "HP J9999A"), V_1_3);
            // A switch that connects after start gets four flow-mods at once, although the EULA is
            // still not accepted (see 147).
            assertEquals(4, f.sent(later).size());
            assertTrue(f.packetIn(hp, 3, Fixture.udp(Fixture.CLIENT_MAC, Fixture.ASKED_MAC, "127.0.0.10", "127.0.0.53",
                    40000, 53, Fixture.query(7, "example.com"))));
        } finally {
            // stop runs in finally so that deactivate still happens when an assertion fails.
            f.stop();
        }
    }

    @Test
    public void packetListenerTakesTheNextAltitudeWhenItsOwnIsTaken() throws Exception {
        Fixture f = new Fixture(tmp.getRoot(), (String[]) null);
        DataPathId hp = f.dataPath("00:00:00:00:00:00:00:01", V_1_3, "HP", "J9999A");
        List<String> order = new ArrayList<>();
        // This listener is added before the app starts, so it already holds altitude 59999 when
        // the app registers its own.
        f.controller.addPacketListener(new SequencedPacketListener() {
            public void event(MessageContext context) {
                order.add("other");
            }

            public void errorEvent(ErrorEvent event) {
            }
        }, PacketListenerRole.DIRECTOR, 59999, Set.of());
        f.start();
        try {
            // The app still blocks the query, and the other listener is still called exactly once.
            assertTrue(f.packetIn(hp, 3, Fixture.udp(Fixture.CLIENT_MAC, Fixture.ASKED_MAC, "127.0.0.10", "127.0.0.53",
                    40001, 53, Fixture.query(8, "example.com"))));
            assertEquals(List.of("other"), order);
        } finally {
            f.stop();
        }
    }
}
