/*
 * Checks how DNSRequestMapper caps its storage. The test sets the static limits before building a
 * mapper, then puts requests that all share one server, client and asked address, and reads the
 * results through toCsv and toString.
 */
package com.seltelio.dnsdir.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;

import org.junit.Test;

/** Job 8. */
public class DNSRequestMapperTest {
    static final IpAddress SERVER = IpAddress.valueOf("127.0.0.2"), CLIENT = IpAddress.valueOf("127.0.0.10"),
            ASKED = IpAddress.valueOf("127.0.0.53");

    /**
     * The 5 ms sleep gives each request a different creation time, since RequestKey stamps itself
     * with System.currentTimeMillis.
     */
    static void put(DNSRequestMapper mapper, int id) throws InterruptedException {
        mapper.put(SERVER, CLIENT, 40000, id, "q" + id + ".example.com", 1, ASKED, BigPortNumber.valueOf(3));
        Thread.sleep(5);
    }

    @Test
    public void pastTheCacheSizeExpiredRequestsMoveToACappedHistory() throws Exception {
        // These limits are static, so they must be set before the constructor runs, and they stay
        // set for any later test in the same JVM.
        DNSRequestMapper.MAX_SERVER_CACHE = 1;
        DNSRequestMapper.MAX_SERVER_HISTORY = 2;
        DNSRequestMapper.MAX_SERVER_TIMEOUT = 60000;
        DNSRequestMapper mapper = new DNSRequestMapper();
        put(mapper, 1);
        put(mapper, 2);
        assertTrue(mapper.isCacheFull());
        // With a 60 s timeout nothing has expired yet, so the CSV is a single line even though the
        // one-entry cache is already full.
        assertEquals(1, mapper.toCsv().split("\r\n").length);

        DNSRequestMapper.MAX_SERVER_TIMEOUT = 0;
        for (int id = 3; id <= 5; id++) {
            put(mapper, id);
        }
        String[] rows = mapper.toCsv().split("\r\n");
        assertEquals(3, rows.length);
        for (int i = 1; i < rows.length; i++) {
            assertTrue(rows[i].endsWith(",127.0.0.10,40000,0.0.0.0 "));
        }
        assertFalse(mapper.toCsv().contains("q1.example.com"));
        assertTrue(mapper.toString().contains("..table truncated"));
    }
}
