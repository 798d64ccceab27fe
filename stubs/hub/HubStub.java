/*
 * Stand-in for the hub server, which is not part of this project: it serves only the calls that
 * the app makes (Hub.java, HubService.java), on this machine's loopback. An APK dropped into the
 * watched folder with a JSON beside it (same name; package, label, versionCode, versionName,
 * notes) becomes a release and is pushed to the connected devices. Tokens live in memory.
 *
 *   java stubs/hub/HubStub.java PORT PAIRING_CODE FOLDER
 */
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HubStub {
  private final HttpServer server;
  private final String code;
  private final File dir;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final List<String> releases = new CopyOnWriteArrayList<>(); // release JSON, by seq
  private final Map<String, File> apks = new ConcurrentHashMap<>(); // id -> APK
  private final List<OutputStream> streams = new CopyOnWriteArrayList<>();
  private volatile boolean running = true;

  public static void main(String[] args) throws Exception {
    HubStub hub = new HubStub(Integer.parseInt(args[0]), args[1], new File(args[2]));
    System.out.println("hub on http://127.0.0.1:" + hub.port() + ", pairing code " + args[1]);
  }

  public HubStub(int port, String code, File dir) throws IOException {
    this.code = code;
    this.dir = dir;
    dir.mkdirs();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
    Thread watch = new Thread(this::watch, "hub-watch");
    watch.setDaemon(true);
    watch.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    running = false;
    server.stop(0);
  }

  private void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath();
    String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (path.equals("/api/pair")) {
      if (!code.equals(field(body, "code"))) {
        send(x, 403, "{\"error\":\"رمز الربط غير صحيح\"}");
        return;
      }
      String token = UUID.randomUUID().toString();
      tokens.add(token);
      System.out.println("paired " + field(body, "name"));
      send(x, 200, "{\"token\":\"" + token + "\",\"seq\":" + releases.size() + "}");
      return;
    }
    String auth = x.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
      send(x, 401, "{\"error\":\"unauthorized\"}");
      return;
    }
    Matcher m = Pattern.compile("/api/device/releases/([^/]+)/(apk|status)").matcher(path);
    if (path.equals("/api/device/releases")) {
      String q = x.getRequestURI().getQuery();
      int after = q == null ? 0 : Integer.parseInt(q.replaceFirst("^after=", ""));
      List<String> since = releases.subList(Math.min(after, releases.size()), releases.size());
      send(x, 200, "{\"releases\":[" + String.join(",", since) + "]}");
    } else if (path.equals("/api/device/events")) {
      x.getResponseHeaders().set("Content-Type", "text/event-stream");
      x.sendResponseHeaders(200, 0);
      OutputStream out = x.getResponseBody();
      out.flush();
      streams.add(out);
    } else if (m.matches() && apks.containsKey(m.group(1)) && m.group(2).equals("apk")) {
      byte[] apk = Files.readAllBytes(apks.get(m.group(1)).toPath());
      x.sendResponseHeaders(200, apk.length);
      x.getResponseBody().write(apk);
      x.close();
    } else if (m.matches() && apks.containsKey(m.group(1))) {
      System.out.println("status " + m.group(1) + " " + field(body, "status") + " " + field(body, "message"));
      send(x, 200, "{}");
    } else {
      send(x, 404, "{\"error\":\"not found\"}");
    }
  }

  private static void send(HttpExchange x, int status, String json) throws IOException {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(status, b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  /** A string or number field of a flat JSON object, or "" when it is missing. */
  private static String field(String json, String name) {
    Matcher m =
        Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9]+))").matcher(json);
    return !m.find() ? "" : m.group(1) != null ? m.group(1) : m.group(2);
  }

  /** Turns each new APK with its JSON into a release and pushes it; pings the streams. */
  private void watch() {
    for (int tick = 0; running; tick++) {
      try {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".apk"));
        for (File apk : files == null ? new File[0] : files) {
          File meta = new File(dir, apk.getName().replaceFirst("\\.apk$", ".json"));
          if (meta.exists() && !apks.containsValue(apk)) {
            publish(apk, Files.readString(meta.toPath()));
          }
        }
        if (tick % 50 == 0) {
          push(": ping\n\n");
        }
        Thread.sleep(300);
      } catch (Exception e) {
        System.out.println("watch: " + e);
      }
    }
  }

  private void publish(File apk, String meta) throws Exception {
    byte[] bytes = Files.readAllBytes(apk.toPath());
    int seq = releases.size() + 1;
    String id = "r" + seq;
    String versionCode = field(meta, "versionCode");
    String json =
        String.format(
            "{\"id\":\"%s\",\"seq\":%d,\"package\":\"%s\",\"label\":\"%s\",\"versionCode\":%s,"
                + "\"versionName\":\"%s\",\"size\":%d,\"sha256\":\"%s\",\"notes\":\"%s\"}",
            id, seq, field(meta, "package"), field(meta, "label"),
            versionCode.isEmpty() ? "0" : versionCode,
            field(meta, "versionName"), bytes.length,
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
            field(meta, "notes"));
    apks.put(id, apk);
    releases.add(json);
    System.out.println("release " + json);
    push("event: release\ndata: " + json + "\n\n");
  }

  private void push(String event) {
    for (OutputStream out : streams) {
      try {
        out.write(event.getBytes(StandardCharsets.UTF_8));
        out.flush();
      } catch (IOException gone) {
        streams.remove(out);
      }
    }
  }
}
