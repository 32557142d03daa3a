// Stand-in for the 游伴 server, which can't be had here: only the notification poll that the app
// calls, over HTTPS on localhost. It reads its data file on every request, so edits show at once.
package com.cyvaria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data file: {"token": ..., "minVersionCode": ..., "update": {"message", "url"},
 * "notifications": [{"id", "type", "title", "body", "url"}, ...]}.
 */
public final class StubServer {
  private StubServer() {}

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
    System.out.println("stand-in server on https://localhost:" + args[0]);
  }

  /** The keystore holds the TLS key under the password changeit; the build makes it. */
  public static HttpsServer start(int port, Path data, Path keystore) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      store.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/notifications/poll", exchange -> poll(exchange, data));
    // Daemon threads, so a long poll still waiting never holds the process open.
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "stub-server");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
    return server;
  }

  private static void poll(HttpExchange exchange, Path data) {
    try {
      long after = Long.parseLong(query(exchange, "after", "0"));
      int wait = Integer.parseInt(query(exchange, "wait", "0"));
      // Looks again every half second until an item is there or wait seconds have passed.
      for (int round = 0; ; round++) {
        JSONObject state = new JSONObject(Files.readString(data));
        if (!("Bearer " + state.getString("token"))
          .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          send(exchange, 401, new JSONObject().put("error", "unauthorized"));
          return;
        }
        String version = exchange.getRequestHeaders().getFirst("X-Client-Version");
        if (version == null || Integer.parseInt(version) < state.optInt("minVersionCode", 0)) {
          send(exchange, 426, new JSONObject().put("update", state.optJSONObject("update")));
          return;
        }
        List<JSONObject> items = new ArrayList<>();
        JSONArray all = state.optJSONArray("notifications");
        for (int index = 0; all != null && index < all.length(); index++) {
          if (all.getJSONObject(index).getLong("id") > after) items.add(all.getJSONObject(index));
        }
        items.sort(Comparator.comparingLong(item -> item.optLong("id")));
        if (!items.isEmpty() || round >= wait * 2) {
          String cursor = items.isEmpty() ? String.valueOf(after)
            : String.valueOf(items.get(items.size() - 1).getLong("id"));
          send(exchange, 200, new JSONObject().put("notifications", new JSONArray(items))
            .put("cursor", cursor));
          return;
        }
        Thread.sleep(500);
      }
    } catch (Exception error) {
      try {
        send(exchange, 400, new JSONObject().put("error", String.valueOf(error)));
      } catch (Exception ignored) {
        // The client is gone.
      }
    } finally {
      exchange.close();
    }
  }

  private static String query(HttpExchange exchange, String name, String fallback) {
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      if (parts[0].equals(name) && parts.length == 2) {
        return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
      }
    }
    return fallback;
  }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
