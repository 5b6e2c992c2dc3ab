package com.seltelio.dnsdir.handlers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.util.ip.IpAddress;

import java.net.InetSocketAddress;

import org.junit.Test;

public class DNSServerMapperTest {
    @Test
    public void onlyTheRegisteredServersAddressIsTheDnsServer() {
        DNSServerMapper mapper = new DNSServerMapper(new InetSocketAddress("127.0.0.2", 5353));
        assertTrue(mapper.isDNSServer(IpAddress.valueOf("127.0.0.2")));
        assertFalse(mapper.isDNSServer(IpAddress.valueOf("127.0.0.20")));
    }
}
