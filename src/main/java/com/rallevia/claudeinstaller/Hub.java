/*
 * Keeps this app's pairing state in one private preferences file and makes every HTTP call to the
 * hub server. It stores the server, the bearer token, the last sequence number and the ids of
 * handled releases. `pair` stores a token, `open` attaches it to each connection, and `request`
 * turns HTTP 401 into an IOException with the message "unauthorized", which HubService uses to
 * unpair. `Release` and `parse` turn server JSON into release records. `download` streams an APK
 * into the cache and checks its SHA-256, and `report` posts release status back on its own thread.
 */
package com.rallevia.claudeinstaller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared networking + pairing state. */
final class Hub {

  /**
   * Used as the server until `pair` stores the address it was given.
   */
  static final String DEFAULT_SERVER = "https://apps.hub.example";

  private Hub() {}

  /**
   * The preference keys are "server", "token", "deviceName", "seq" and "handled"; `unpair` clears
   * only the token, seq and handled keys.
   */
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("hub", Context.MODE_PRIVATE);
  }

  static String server(Context c) {
    return prefs(c).getString("server", DEFAULT_SERVER);
  }

  /**
   * A null token is the only test for "unpaired"; `paired`, `open` and `report` all depend on it.
   */
  static String token(Context c) {
    return prefs(c).getString("token", null);
  }

  static boolean paired(Context c) {
    return token(c) != null;
  }

  /**
   * Falls back to 0 when nothing is stored, so catch-up then asks for every release after 0.
   */
  static long lastSeq(Context c) {
    return prefs(c).getLong("seq", 0);
  }

  static void setLastSeq(Context c, long seq) {
    // The sequence only moves forward: with 12 stored, `setLastSeq(c, 9)` writes nothing and
    // `setLastSeq(c, 15)` stores 15.
    if (seq > lastSeq(c)) {
      prefs(c).edit().putLong("seq", seq).apply();
    }
  }

  /** Returns false when this release was already seen (dedupe across SSE/catch-up). */
  static synchronized boolean markHandled(Context c, String id) {
    // Copies the set because Android forbids changing the instance that `getStringSet` returns.
    Set<String> set = new HashSet<>(prefs(c).getStringSet("handled", new HashSet<>()));
    if (!set.add(id)) {
      return false;
    }
    // Bounds the set. When this id makes 301 entries, everything is cleared and only this id is
    // stored again, so earlier ids no longer count as handled.
    if (set.size() > 300) {
      set.clear();
    }
    set.add(id);
    prefs(c).edit().putStringSet("handled", set).apply();
    return true;
  }

  /**
   * Returns -1 when the package is not installed, which is below any non-negative release
   * versionCode, so a missing app always counts as older.
   */
  static long installedVersion(Context c, String pkg) {
    try {
      PackageInfo pi = c.getPackageManager().getPackageInfo(pkg, 0);
      // On API 28 and up the long version code also carries the major version; older devices only
      // have the int field.
      return Build.VERSION.SDK_INT >= 28
          ? pi.getLongVersionCode()
          : pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return -1;
    }
  }

  static HttpURLConnection open(Context c, String path, String method)
      throws IOException {
    // The path is appended to the stored server string as is, so callers pass paths that start
    // with "/".
    HttpURLConnection conn = (HttpURLConnection) new URL(server(c) + path).openConnection();
    conn.setRequestMethod(method);
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(30000);
    String t = token(c);
    // No header is sent while unpaired; `pair` removes the token first, so "/api/pair" is sent
    // without one.
    if (t != null) {
      conn.setRequestProperty("Authorization", "Bearer " + t);
    }
    return conn;
  }

  /** JSON request; parses the response body as JSON when present. */
  static JSONObject request(Context c, String path, String method, JSONObject body)
      throws Exception {
    HttpURLConnection conn = open(c, path, method);
    try {
      if (body != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = conn.getOutputStream()) {
          os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      // `getResponseCode` sends the request, including any body written above.
      int code = conn.getResponseCode();
      // Status 400 and up has its body on the error stream, which can be null, hence the "{}"
      // fallback.
      InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
      String text = is == null ? "{}" : readAll(is);
      // A body that is not a JSON object becomes an empty object, so callers never see a parse
      // error for plain text or empty replies.
      JSONObject out = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
      // 401 is checked before the generic error so the message is exactly "unauthorized", the
      // string `HubService.run` matches to unpair.
      if (code == 401) {
        throw new IOException("unauthorized");
      }
      if (code >= 400) {
        // Uses the server's "error" field when present, otherwise for example "HTTP 500".
        throw new IOException(out.optString("error", "HTTP " + code));
      }
      return out;
    } finally {
      // Runs after both a return and a throw, so each connection is released.
      conn.disconnect();
    }
  }

  static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    // Copies in 8 KB chunks until `read` returns no bytes, then closes the stream and decodes the
    // bytes as UTF-8.
    while ((n = in.read(buf)) > 0) {
      b.write(buf, 0, n);
    }
    in.close();
    return b.toString("UTF-8");
  }

  // ---- release model ----

  static final class Release {
    String id;
    long seq;
    String pkg;
    String label;
    long versionCode;
    String versionName;
    long size;
    String sha256;
    String notes;

    /**
     * Missing string fields become "" and missing numbers 0. The label falls back to the package
     * name, so {"package":"a.b"} yields label "a.b" and versionCode 0.
     */
    static Release from(JSONObject j) {
      Release r = new Release();
      r.id = j.optString("id");
      r.seq = j.optLong("seq");
      r.pkg = j.optString("package");
      r.label = j.optString("label", r.pkg);
      r.versionCode = j.optLong("versionCode");
      r.versionName = j.optString("versionName");
      r.size = j.optLong("size");
      r.sha256 = j.optString("sha256");
      r.notes = j.optString("notes");
      return r;
    }
  }

  /**
   * Returns an empty list when the body has no "releases" array.
   */
  static List<Release> parse(JSONObject body) {
    List<Release> out = new ArrayList<>();
    JSONArray arr = body.optJSONArray("releases");
    if (arr != null) {
      for (int i = 0; i < arr.length(); i++) {
        out.add(Release.from(arr.optJSONObject(i)));
      }
    }
    return out;
  }

  // ---- pairing ----

  static JSONObject pair(Context c, String server, String code, String name)
      throws Exception {
    // Stores the new server and drops the old token before the request, so the pairing call goes
    // to the new server without a header. If it fails, the device is left unpaired but pointed at
    // that server.
    prefs(c).edit().putString("server", server).remove("token").apply();
    JSONObject body = new JSONObject().put("code", code).put("name", name);
    JSONObject res = request(c, "/api/pair", "POST", body);
    // Starts the sequence at the value the server returns, default 0, so the first catch-up does
    // not replay releases from before pairing.
    prefs(c).edit()
        .putString("token", res.getString("token"))
        .putString("deviceName", name)
        .putLong("seq", res.optLong("seq", 0))
        .apply();
    return res;
  }

  static void unpair(Context c) {
    prefs(c).edit().remove("token").remove("seq").remove("handled").apply();
  }

  // ---- APK download ----

  /** Downloads and verifies the APK into the cache dir. Throws on failure. */
  static File download(Context c, Release rel) throws Exception {
    // APKs live under the cache dir in "apks"; the method fails if that folder cannot be created.
    File dir = new File(c.getCacheDir(), "apks");
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IOException("cache dir");
    }
    // expire stale partials/old copies
    File[] old = dir.listFiles();
    if (old != null) {
      for (File f : old) {
        // 3,600,000 ms is one hour; any file older than that is deleted before the new download.
        if (System.currentTimeMillis() - f.lastModified() > 3600_000L) {
          f.delete();
        }
      }
    }
    // Named by release id, so downloading the same release again overwrites the same file.
    File dest = new File(dir, rel.id + ".apk");
    HttpURLConnection conn =
        open(c, "/api/device/releases/" + rel.id + "/apk", "GET");
    // Raises the read timeout from the 30 s set by `open` to 60 s for the larger APK body.
    conn.setReadTimeout(60000);
    try {
      int code = conn.getResponseCode();
      if (code != 200) {
        throw new IOException("تعذّر التنزيل: HTTP " + code);
      }
      // The hash is updated chunk by chunk while the file is written, so the APK is never read a
      // second time.
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      try (InputStream in = conn.getInputStream();
          FileOutputStream out = new FileOutputStream(dest)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
          md.update(buf, 0, n);
        }
      }
      String hex = toHex(md.digest());
      // The check is skipped when the release has no hash (`optString` gives an empty string). The
      // comparison ignores case because `toHex` emits lowercase. On mismatch the file is deleted
      // before throwing.
      if (rel.sha256 != null && !rel.sha256.isEmpty() && !rel.sha256.equalsIgnoreCase(hex)) {
        dest.delete();
        throw new IOException("بصمة الملف غير مطابقة");
      }
      return dest;
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Each byte becomes two lowercase hex digits, with negative bytes formatted unsigned (-1 gives
   * "ff"), so a 32-byte SHA-256 digest yields 64 characters.
   */
  static String toHex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format("%02x", x));
    }
    return sb.toString();
  }

  /** Best-effort status report back to the server, sent on a background thread. */
  static void report(Context c, String relId, String status, String error) {
    // Does nothing without a release id or while unpaired, because the request would carry no
    // token.
    if (relId == null || !paired(c)) {
      return;
    }
    // Uses the application context so the thread keeps no reference to the caller's component.
    Context app = c.getApplicationContext();
    new Thread(
            () -> {
              try {
                // Any failure is swallowed and never retried; the status update is simply lost.
                request(
                    app,
                    "/api/device/releases/" + relId + "/status",
                    "POST",
                    new JSONObject().put("status", status).put("message", error == null ? "" : error));
              } catch (Exception ignored) {
                // best-effort
              }
            })
        .start();
  }
}
