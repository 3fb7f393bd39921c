// Stand-in for the app's server, on the JDK's own HTTP server: it keeps the messages it is sent and
// answers the polling service's POST /api/poll from them. Run: java stubs/server/MoonServer.java [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoonServer {
  /** The bodies of the polls received, oldest first, with or without a token. */
  public final List<String> polls = new CopyOnWriteArrayList<>();
  private final Map<String, List<Long>> messages = new HashMap<>();
  private final HttpServer http;

  public MoonServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api/send", ex -> handle(ex, false));
    http.createContext("/api/poll", ex -> handle(ex, true));
    http.start();
  }

  public static void main(String[] args) throws IOException {
    MoonServer server = new MoonServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("MoonServer listening on http://127.0.0.1:" + server.port());
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  /** Records one message for the token at the current time in seconds. */
  public synchronized void send(String token) {
    messages.computeIfAbsent(token, t -> new ArrayList<>()).add(System.currentTimeMillis() / 1000L);
  }

  private synchronized boolean hasNew(String token, long since) {
    for (long at : messages.getOrDefault(token, List.of())) if (at >= since) return true;
    return false;
  }

  private void handle(HttpExchange ex, boolean poll) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (poll) polls.add(body);
    String token = field(body, "token");
    String reply;
    int status = 200;
    if (token == null || token.isEmpty()) {
      status = 400;
      reply = "{\"error\": \"token required\"}";
    } else if (poll) {
      String since = field(body, "since");
      reply = "{\"hasNew\": " + hasNew(token, since == null ? 0 : Long.parseLong(since)) + "}";
    } else {
      send(token);
      reply = "{\"ok\": true}";
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  /** The value of a top-level string or number field of a flat JSON object, or null. */
  private static String field(String json, String key) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
    if (!m.find()) return null;
    return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
  }
}
