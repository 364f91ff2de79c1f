/*
 * Stand-in for the delivery back end, which can't be had here: only what the app calls, and a dispatcher's
 * side (/dispatch/<token>/...) to drive it. Start: java stubs/DriverServer.java [port]; see the README.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DriverServer {

    private final Map<String, String> feeds = new ConcurrentHashMap<>();
    private final Map<String, String> messages = new ConcurrentHashMap<>();
    private final Map<String, String> locations = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts serving on 127.0.0.1; port 0 takes a free one. */
    public DriverServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String[] part = path.split("/");
        boolean dispatch = part.length == 4 && part[1].equals("dispatch");   // /dispatch/<token>/<what>
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = dispatch ? part[2] : auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String out = null;   // stays null for an unknown call: 404
        int code = dispatch || feeds.containsKey(token) ? 200 : 401;
        if (code == 200) {
            switch (x.getRequestMethod() + " " + (dispatch ? part[3] : path)) {
                case "PUT feed": out = ""; feeds.put(token, body); break;
                case "PUT messages": out = ""; messages.put(token, body); break;
                case "GET location": out = locations.get(token); break;
                case "GET /api/driver/feed": out = feeds.get(token); break;
                case "GET /api/driver/messages": out = messages.getOrDefault(token, "{\"messages\":[]}"); break;
                case "POST /api/driver/location":
                    out = "";
                    locations.put(token, body);
                    System.out.println("location of " + token + ": " + body);
                    break;
                default:
            }
            if (out == null) code = 404;
        }
        byte[] bytes = (out == null ? "" : out).getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        DriverServer s = new DriverServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in back end on 127.0.0.1:" + s.port());
    }
}
