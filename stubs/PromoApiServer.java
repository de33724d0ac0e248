/*
 * Stand-in for the cross-promo API server, an ad service that is not rebuilt here. It runs on the
 * JDK alone: java stubs/PromoApiServer.java PORT [catalogue]
 * - POST /api/...: answers, for each of "standard" and "video" that the request's "placements"
 *   name, that array of the catalogue (a JSON file, stubs/promo/catalogue.json by default), and
 *   the catalogue's "options" if it has them.
 * - GET /files/NAME: the file NAME from the catalogue's folder, 404 when it is missing.
 * The tests start it in-process through start().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public final class PromoApiServer {
  /** The body of the last POST, for a look at what the module sent. */
  public static volatile String lastRequest;

  public static void main(String[] args) throws IOException {
    Path catalogue = Paths.get(args.length > 1 ? args[1] : "stubs/promo/catalogue.json");
    start(Integer.parseInt(args[0]), catalogue);
    System.out.println("promo stand-in on http://localhost:" + args[0] + "/api/sync, " + catalogue);
  }

  public static HttpServer start(int port, Path catalogue) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/api/", exchange -> {
      lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println("POST " + exchange.getRequestURI() + " " + lastRequest);
      String placements = members(lastRequest).getOrDefault("placements", "[]");
      Map<String, String> ads = members(Files.readString(catalogue));
      StringJoiner reply = new StringJoiner(",", "{", "}");
      for (String placement : new String[] {"standard", "video"}) {
        if (placements.contains("\"" + placement + "\"") && ads.containsKey(placement)) {
          reply.add("\"" + placement + "\":" + ads.get(placement));
        }
      }
      if (ads.containsKey("options")) {
        reply.add("\"options\":" + ads.get("options"));
      }
      send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/files/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring("/files/".length());
      Path file = catalogue.toAbsolutePath().resolveSibling(name);
      System.out.println("GET " + exchange.getRequestURI());
      if (Files.isRegularFile(file)) {
        send(exchange, 200, Files.readAllBytes(file));
      } else {
        send(exchange, 404, new byte[0]);
      }
    });
    server.start();
    return server;
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Splits a JSON object into its top-level names and the raw JSON text of their values. */
  static Map<String, String> members(String json) {
    Map<String, String> members = new LinkedHashMap<>();
    String name = null;
    int depth = 0;
    int valueStart = 0;
    for (int i = 0; i < json.length(); i++) {
      char c = json.charAt(i);
      if (c == '"') {
        int end = i + 1;
        while (json.charAt(end) != '"') {
          end += json.charAt(end) == '\\' ? 2 : 1;
        }
        if (depth == 1 && name == null) {
          name = json.substring(i + 1, end);
        }
        i = end;
      } else if (c == ':' && depth == 1) {
        valueStart = i + 1;
      } else if (c == '{' || c == '[') {
        depth++;
      } else if (c == '}' || c == ']' || c == ',') {
        if (depth == 1 && name != null) {
          members.put(name, json.substring(valueStart, i).trim());
          name = null;
        }
        if (c != ',') {
          depth--;
        }
      }
    }
    return members;
  }
}
