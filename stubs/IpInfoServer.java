/*
 * Stand-in for the IP information server that IpInfoTask asks
 * (http://ip.taobao.com/service/getIpInfo.php?ip=...): it answers code 0 with country, region and
 * city from its own small table of address ranges, and code 1 for an address it does not know.
 * Run: java stubs/IpInfoServer.java [port] (port 80 by default, as the SDK's URL has it).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IpInfoServer {

    // first address, last address, country, region, city
    private static final String[][] TABLE = {
        {"127.0.0.0", "127.255.255.255", "Loopback", "Local host", "Localhost"},
        {"10.0.0.0", "10.255.255.255", "Private", "Class A network", "LAN"},
        {"192.168.0.0", "192.168.255.255", "Private", "Class C network", "LAN"},
    };

    private final HttpServer server;

    private IpInfoServer(int port) throws IOException {
        // Listens only on the loopback address, so unlike the public service it can be reached
        // only from this machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service/getIpInfo.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] answer = lookup(query != null && query.startsWith("ip=") ? query.substring(3) : "")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public static IpInfoServer start(int port) throws IOException {
        return new IpInfoServer(port);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("IP information server started");
    }

    public void close() {
        server.stop(0);
    }

    /**
     * Answers code 0 only for the three ranges in TABLE; every other address, and any text that is
     * not four dotted numbers, gets code 1.
     */
    static String lookup(String ip) {
        long address = toNumber(ip);
        for (String[] row : TABLE) {
            if (address >= toNumber(row[0]) && address <= toNumber(row[1])) {
                return "{\"code\":0,\"data\":{\"ip\":\"" + ip + "\",\"country\":\"" + row[2]
                        + "\",\"region\":\"" + row[3] + "\",\"city\":\"" + row[4] + "\"}}";
            }
        }
        return "{\"code\":1,\"data\":\"unknown ip\"}";
    }

    private static long toNumber(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long number = 0;
        try {
            for (String part : parts) {
                number = number * 256 + Integer.parseInt(part);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return number;
    }
}
