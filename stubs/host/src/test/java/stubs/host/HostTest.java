package stubs.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 10-12 through the example host, over HTTP on 127.0.0.1. */
public class HostTest {
    static final File SETTINGS = new File("/etc/seltelio/dnsdir.properties");
    static final String DP = "00:00:00:00:00:00:00:01";
    static final String QUERY = "02000000003502000000000a0800450000390000000040117c757f00000a7f0000359c40003500250000123401000001000000000000076578616d706c6503636f6d0000010001";
    static final String RESPONSE = "02000000000a0200000000020800450000490000000040117c987f0000027f00000a00359c4000350000123481800001000100000000076578616d706c6503636f6d0000010001c00c000100010000012c00047f000050";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ExampleHost host;
    int port;

    @Before
    public void start() throws Exception {
        SETTINGS.getParentFile().mkdirs();
        Files.write(SETTINGS.toPath(), List.of("PreferredDnsServer=127.0.0.2"));
        host = new ExampleHost(tmp.getRoot(), DP + ",1.3,HP,J9999A");
        port = host.start(0);
    }

    @After
    public void stop() {
        host.stop();
        SETTINGS.delete();
    }

    HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void restApiGivesStatusAcceptsTheEulaAndExportsTheHistory() throws Exception {
        assertEquals("{\"dnsdir\" : \"status\"}", get("/sdn/dnsdir/v1.0/dnsdirector/status").body());
        assertEquals("ok", get("/sdn/dnsdir/v1.0/dnsdirector/eulaaccept").body());
        assertEquals("packet-in blocked", host.command("packet " + DP + " 3 " + QUERY));
        assertEquals("packet-in blocked", host.command("packet " + DP + " 7 " + RESPONSE));
        String csv = get("/sdn/dnsdir/v1.0/dnsdirector/history.csv").body();
        assertTrue(csv, csv.startsWith("Date,Requested Svr,Redirected Svr,DNS ID,Query,Type,Source-IP,Source-Port,Served By \r\n"));
        assertTrue(csv.endsWith(",127.0.0.53,127.0.0.2,4660,example.com,A,127.0.0.10,40000,127.0.0.2 \r\n"));
    }

    @Test
    public void pageShowsTheEulaUntilAcceptedThenTheConfigurationAndTables() throws Exception {
        String page = get("/sdn/ui/dnsdirector/v1.0/dnsdir").body();
        assertTrue(page.contains("LICENSE AGREEMENT") && page.contains("javascript: acceptEULA()"));
        assertFalse(page.contains("Configuration"));

        page = get("/sdn/ui/dnsdirector/v1.0/dnsdir?dnsdir_accepted").body();
        assertFalse(page.contains("LICENSE AGREEMENT"));
        assertTrue(page.contains("Designated switches :</td><td>all<br/>&nbsp;<b>" + DP + " -- HP J9999A (active)</b>"));
        assertTrue(page.contains("Preferred DNS Server :</td><td>127.0.0.2</td>"));
        assertTrue(page.contains("<h3>Mapped clients</h3>") && page.contains("<h3>History</h3>"));
        assertTrue(page.contains("About DnsDirector") && page.contains("exportCsv.apply()"));
    }

    @Test
    public void serviceUiExtensionAndAcceptanceResourceAreRegistered() throws Exception {
        assertEquals("EULA summary accepted <br/><a href='?'>continue</a>", get("/sdn/ui/dnsdirector/v1.0/dnsdir-accepted").body());
        assertTrue(get("/sdn/ui/dnsdirector/v1.0/dnsdir").body().contains("Configuration"));
        HttpResponse<String> image = get("/sdn/ui/dnsdirector/app/about.png");
        assertEquals(200, image.statusCode());
        assertTrue(image.body().startsWith("\uFFFDPNG"));
        assertEquals(404, get("/sdn/ui/dnsdirector/app/missing.png").statusCode());
    }
}
