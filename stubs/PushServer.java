/*
 * Stand-in for the push server that the SDK's long link talks to (one JSON packet a line on TCP
 * port 5228). It gives each registering app an id, keeps its tags, answers register, tag and click
 * packets, records unregister, statistics and location packets, and sends a push message to a
 * registered app on command. Run: java stubs/PushServer.java [port], then type lines such as
 *   push <appId> {"title":"Hi","text":"Hello","url":"http://example.com"}
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushServer {

    /** Every packet received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, Long> apps = new HashMap<>();
    private final Map<Long, Set<Integer>> tags = new HashMap<>();
    private final Map<Long, Writer> links = new HashMap<>();
    private final ServerSocket server;
    private long lastAppId = 0;
    private long lastMessageId = 0;

    private PushServer(int port) throws IOException {
        // Accepts links only on the loopback address, so unlike a remote push server the SDK can
        // reach it only from this machine.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static PushServer start(int port) throws IOException {
        PushServer push = new PushServer(port);
        new Thread(push::accept, "push_server").start();
        return push;
    }

    public static void main(String[] args) throws Exception {
        PushServer push = start(args.length > 0 ? Integer.parseInt(args[0]) : 5228);
        System.out.println("push server on port " + push.server.getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            System.out.println(push.command(line));
        }
    }

    /** "push <appId> <payload>": sends the payload to the app; returns what was done. */
    public synchronized String command(String line) throws Exception {
        String[] parts = line.trim().split(" ", 3);
        if (parts.length < 3 || !parts[0].equals("push")) {
            return "usage: push <appId> <payload>";
        }
        long appId = Long.parseLong(parts[1]);
        Writer out = links.get(appId);
        if (out == null) {
            return "app " + appId + " is not connected";
        }
        JSONObject body = new JSONObject().put("id", ++lastMessageId).put("appId", appId).put("payload", parts[2]);
        write(out, new JSONObject().put("module", 3).put("type", "PushMessage").put("body", body));
        return "sent message " + lastMessageId + " to app " + appId;
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "push_server_link").start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            for (String line; (line = in.readLine()) != null;) {
                received.add(line);
                handle(new JSONObject(line), out);
            }
        } catch (Exception e) {
            System.err.println("link closed: " + e);
        }
    }

    private synchronized void handle(JSONObject packet, Writer out) throws Exception {
        JSONObject body = packet.getJSONObject("body");
        long appId = body.optLong("appId");
        String type = packet.getString("type");
        JSONObject answer = new JSONObject().put("message", "ok");
        String answerType;
        if (type.equals("AddAppRequest")) {
            String packageName = body.getString("packageName");
            if (!apps.containsKey(packageName)) {
                apps.put(packageName, ++lastAppId);
            }
            appId = apps.get(packageName);
            links.put(appId, out);
            answer = new JSONObject().put("packageName", packageName).put("appId", appId);
            answerType = "AddAppResponse";
        } else if (type.equals("AddTagRequest") || type.equals("DeleteTagRequest")) {
            Set<Integer> appTags = tags.computeIfAbsent(appId, id -> new TreeSet<>());
            JSONArray list = new JSONArray(body.getString("tags"));
            for (int i = 0; i < list.length(); i++) {
                if (type.equals("AddTagRequest")) {
                    appTags.add(list.getInt(i));
                } else {
                    appTags.remove(list.getInt(i));
                }
            }
            answerType = "AddTagResponse";
        } else if (type.equals("ClickMessageRequest")) {
            answerType = "ClickMessageResponse";
        } else {
            if (type.equals("UnregisterRequest")) {
                apps.values().remove(appId);
                tags.remove(appId);
                links.remove(appId);
            }
            System.out.println("recorded " + packet);
            return;
        }
        write(out, new JSONObject().put("module", 2).put("type", answerType).put("seq", packet.getLong("seq")).put("body", answer));
    }

    private static void write(Writer out, JSONObject packet) throws IOException {
        synchronized (out) {
            out.write(packet + "\n");
            out.flush();
        }
    }
}
