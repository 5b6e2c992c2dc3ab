// Example host standing in for the SDN controller, which cannot be had here: it does the
// controller's part for this app and no more. It starts the app the way the controller's component
// runtime would, serves its REST API and page over HTTP on 127.0.0.1, and takes switch events and
// packet-ins as typed commands.
package stubs.host;

import com.seltelio.dnsdir.api.DnsDirectorService;
import com.seltelio.dnsdir.impl.DnsDirectorManager;
import com.seltelio.dnsdir.rs.DocProvider;
import com.seltelio.dnsdir.ui.UIExtension;
import com.seltelio.dnsdir.ui.rs.EULA_Resource;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.util.ip.BigPortNumber;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HexFormat;
import java.util.Map;

import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import stubs.controller.StandInAppService;
import stubs.controller.StandInController;

public class ExampleHost {
    static final String APP_ID = "com.seltelio.dnsdir", APP_VERSION = "1.0.2";

    final StandInController controller = new StandInController();
    final StandInAppService apps;
    final DnsDirectorManager manager = new DnsDirectorManager();
    final Object[] assistants = { new com.seltelio.dnsdir.rs.ServiceAssistant(),
            new com.seltelio.dnsdir.ui.rs.ServiceAssistant() };
    DocProvider docs;
    UIExtension ui;
    HttpServer server;

    /** datapaths: those connected at start, each as id,version,manufacturer,devicetype. */
    public ExampleHost(File appsDir, String... datapaths) {
        apps = new StandInAppService(appsDir);
        apps.install(APP_ID, APP_VERSION);
        for (String datapath : datapaths) {
            String[] f = datapath.split(",");
            controller.addDataPath(info(f[0], f[2], f[3]), version(f[1]));
        }
    }

    static DataPathInfo info(String id, String manufacturer, String type) {
        return new DataPathInfo(DataPathId.valueOf(id), manufacturer, type, manufacturer + " " + type);
    }

    static ProtocolVersion version(String text) {
        return ProtocolVersion.valueOf("V_" + text.replace('.', '_'));
    }

    /** Calls a component's method by name, as the component runtime does. */
    static void call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(target, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalStateException("no method " + name);
    }

    /** Starts the app and serves it on 127.0.0.1; returns the port served. */
    public int start(int port) throws IOException {
        call(manager, "bindControllerService", controller);
        call(manager, "bindAppService", apps);
        call(manager, "activate", Map.of("component.name", DnsDirectorManager.class.getName()));
        for (Object assistant : assistants) {
            call(assistant, "bindDnsDirectorService", manager, Map.of());
        }
        docs = new DocProvider();
        ui = new UIExtension();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdn/dnsdir/v1.0", ContainerFactory.createContainer(JdkHttpHandlerContainer.class,
                new ResourceConfig(com.seltelio.dnsdir.rs.DnsDirectorResource.class)));
        server.createContext("/sdn/ui/dnsdirector/v1.0", ContainerFactory.createContainer(JdkHttpHandlerContainer.class,
                new ResourceConfig(com.seltelio.dnsdir.ui.rs.DnsDirectorResource.class, EULA_Resource.class)));
        server.createContext("/sdn/ui/dnsdirector/app/", exchange -> {
            String file = exchange.getRequestURI().getPath().substring("/sdn/ui/dnsdirector/app/".length());
            try (InputStream in = file.contains("/") ? null : ui.open(file)) {
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(in == null ? 404 : 200, in == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Deactivates the app, unbinds it and stops serving. */
    public void stop() {
        call(manager, "deactivate");
        for (Object assistant : assistants) {
            call(assistant, "unbindDnsDirectorService", (DnsDirectorService) manager);
        }
        server.stop(0);
    }

    /** Runs one typed command; returns what it prints, or null for quit. */
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "connect":
                controller.connect(info(w[1], w[3], w[4]), version(w[2]));
                return "connected " + w[1];
            case "disconnect":
                controller.disconnect(DataPathId.valueOf(w[1]));
                return "disconnected " + w[1];
            case "packet":
                boolean blocked = controller.packetIn(DataPathId.valueOf(w[1]), BigPortNumber.valueOf(Long.parseLong(w[2])),
                        HexFormat.of().parseHex(w[3]));
                return blocked ? "packet-in blocked" : "packet-in not blocked";
            case "quit":
                stop();
                return null;
            default:
                return "commands: connect DPID VERSION MANUFACTURER TYPE | disconnect DPID | packet DPID INPORT HEX | quit";
        }
    }

    public static void main(String[] args) throws IOException {
        File appsDir = new File(System.getProperty("dnsdir.host.apps", System.getProperty("java.io.tmpdir") + "/dnsdir-apps"));
        ExampleHost host = new ExampleHost(appsDir, args);
        int port = host.start(Integer.getInteger("dnsdir.host.port", 8080));
        System.out.println("serving http://127.0.0.1:" + port + "/sdn/ui/dnsdirector/v1.0/dnsdir");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (line.isBlank()) {
                continue;
            }
            try {
                String out = host.command(line);
                if (out == null) {
                    System.exit(0);
                }
                System.out.println(out);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
