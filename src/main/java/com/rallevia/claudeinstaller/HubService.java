/*
 * Runs as a foreground service with a reconnecting loop on its own thread. Each pass first fetches
 * releases missed since the last sequence number, then holds a server-sent-event stream open. Both
 * paths feed releases into a single-thread executor, which downloads and installs them one at a
 * time. Connection state and a status message are shared with the UI through static volatile
 * fields and `MainActivity.refreshIfVisible`. A network-available callback and `onDestroy`
 * disconnect the live connection to unblock the read. A 401 unpairs the device and ends the loop.
 */
package com.rallevia.claudeinstaller;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Foreground service that keeps the SSE connection to the hub alive. */
public class HubService extends Service {

  /**
   * A single thread, so releases from catch-up and the stream are downloaded and installed one
   * after another in arrival order, never in parallel.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Volatile because `onDestroy` clears it on the main thread while the loop thread reads it.
   */
  private volatile boolean running;
  private volatile HttpURLConnection current; // closed on stop to unblock readLine()
  /**
   * Only touched from the main thread in `onStartCommand` and `onDestroy`.
   */
  private Thread loop;
  private ConnectivityManager.NetworkCallback netCb;

  // ---- state shared with the UI ----
  static volatile boolean connected;
  /**
   * Written by the loop thread, the worker and `start`, and read by the UI; it holds the most
   * recent message.
   */
  static volatile String status = "متوقف";

  static void start(Context c) {
    // Does nothing while unpaired. A failure to start is reported only through `status`.
    if (!Hub.paired(c)) {
      return;
    }
    Intent i = new Intent(c, HubService.class);
    try {
      c.startForegroundService(i);
    } catch (Exception e) {
      status = "تعذّر تشغيل الخدمة: " + e.getMessage();
    }
  }

  static void stop(Context c) {
    c.stopService(new Intent(c, HubService.class));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Called before building the notification that uses the "service" channel id.
    Installer.channels(this);
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent pi =
        PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_IMMUTABLE);
    Notification n =
        new Notification.Builder(this, "service")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("مثبّت كلود يعمل")
            .setContentText("جاهز لاستقبال التطبيقات")
            .setContentIntent(pi)
            .setOngoing(true)
            .build();
    // On API 34 and up the foreground-service type is passed explicitly.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(1, n);
    }
    // kick the SSE loop awake whenever the network (re)appears
    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    // When a network appears, `kick` drops the current stream; the loop then ends that pass and
    // reconnects after its sleep.
    netCb = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        kick();
      }
    };
    try {
      // If registration fails the service still runs, just without these reconnection nudges.
      cm.registerDefaultNetworkCallback(netCb);
    } catch (Exception ignored) {
      // ignore
    }
  }

  @Override
  public int onStartCommand(Intent i, int flags, int id) {
    // Unpaired: stops at once, and START_NOT_STICKY keeps the system from recreating it.
    if (!Hub.paired(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Keeps a single loop thread; repeated start commands reuse one that is still alive.
    if (loop == null || !loop.isAlive()) {
      running = true;
      loop = new Thread(this::run, "hub-loop");
      loop.start();
    }
    // START_STICKY lets the system recreate the service after it is killed, and this method then
    // starts a new loop.
    return START_STICKY;
  }

  /** Drops the current stream so the loop reconnects (e.g. after the network returns). */
  private void kick() {
    HttpURLConnection c = current;
    if (c != null) {
      try {
        c.disconnect();
      } catch (Exception ignored) {
        // ignore
      }
    }
  }

  private void run() {
    // The delay between passes doubles after each pass that did not end normally: 2 s, 4 s, 8s, 16
    // s, 32 s, then capped at 60 s. A normal return from `listen` resets it to 2 s.
    long backoff = 2000;
    while (running && Hub.paired(this)) {
      try {
        status = "جارٍ الاتصال…";
        catchUp();
        listen(); // blocks until the stream drops
        backoff = 2000; // a session lasted: reset the backoff
      } catch (Exception e) {
        // "unauthorized" can come from `Hub.request` during catch-up or from `listen`. Unpairing
        // clears the token, so the loop condition and `start` both stop restarting.
        if ("unauthorized".equals(e.getMessage())) {
          status = "أُلغي ربط هذا الجهاز من السيرفر";
          Hub.unpair(this);
          MainActivity.refreshIfVisible();
          break;
        }
        status = "غير متصل، إعادة المحاولة…";
      }
      // Reached after both a normal return and a handled error.
      connected = false;
      MainActivity.refreshIfVisible();
      if (!running) {
        break;
      }
      try {
        // `onDestroy` interrupts the thread, which ends the sleep and the loop.
        Thread.sleep(backoff);
      } catch (InterruptedException e) {
        break;
      }
      backoff = Math.min(backoff * 2, 60_000);
    }
    // The service stops itself whenever the loop ends, whether because it was told to stop or
    // because it lost pairing.
    connected = false;
    stopSelf();
  }

  /** Fetch anything missed since the last seen seq (gap recovery). */
  private void catchUp() throws Exception {
    // `process` advances the stored sequence for each release, so the next catch-up starts after
    // the newest one queued.
    long since = Hub.lastSeq(this);
    JSONObject res = Hub.request(this, "/api/device/releases?after=" + since, "GET", null);
    for (Hub.Release r : Hub.parse(res)) {
      enqueue(r);
    }
  }

  private void listen() throws Exception {
    HttpURLConnection conn = Hub.open(this, "/api/device/events", "GET");
    // If no line arrives within 70 s, the read fails and the loop reconnects, so a silent stream
    // is treated as dropped.
    conn.setReadTimeout(70_000);
    conn.setRequestProperty("Accept", "text/event-stream");
    // Published so `kick` on another thread can disconnect it and unblock `readLine`.
    current = conn;
    try {
      int code = conn.getResponseCode();
      if (code == 401) {
        throw new Exception("unauthorized");
      }
      if (code != 200) {
        throw new Exception("HTTP " + code);
      }
      connected = true;
      status = "متصل وجاهز";
      MainActivity.refreshIfVisible();
      BufferedReader br =
          new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
      String line;
      String event = null;
      StringBuilder data = new StringBuilder();
      // Parses event-stream lines until a blank line dispatches. Only "release" events with data
      // are queued; other events and lines such as ":" comments are ignored. Data lines are
      // trimmed and joined without separators. For example, "event: release", "data: {…}", ""
      // queues one release.
      while (running && (line = br.readLine()) != null) {
        if (line.isEmpty()) {
          // dispatch
          if ("release".equals(event) && data.length() > 0) {
            enqueue(Hub.Release.from(new JSONObject(data.toString())));
          }
          event = null;
          data.setLength(0);
        } else if (line.startsWith("event:")) {
          event = line.substring(6).trim();
        } else if (line.startsWith("data:")) {
          data.append(line.substring(5).trim());
        }
      }
    } finally {
      // Cleared before disconnecting so `kick` cannot act on a finished connection.
      current = null;
      conn.disconnect();
    }
  }

  /** Queue a release (SSE and catch-up funnel through here; dedup by id). */
  private void enqueue(Hub.Release rel) {
    // Does no filtering itself; sequence and duplicate checks happen in `process` on the worker
    // thread.
    worker.execute(() -> process(this, rel, false));
  }

  /**
   * Download + install one release. When {@code interactive} is true the seq and dedupe
   * bookkeeping is skipped, so an already handled release is processed again.
   */
  static void process(Context c, Hub.Release rel, boolean interactive) {
    // Only the non-interactive path records the seq and skips releases already handled.
    if (!interactive) {
      // The sequence is recorded before the duplicate check and before downloading. A release
      // whose download or install fails is therefore not fetched again by catch-up, and since its
      // id is marked as handled it is not retried automatically.
      Hub.setLastSeq(c, rel.seq);
    }
    if (!interactive && !Hub.markHandled(c, rel.id)) {
      return;
    }
    // Example: installed 5 and release 5 is reported "skipped"; a missing app (-1) goes on to
    // download.
    long installed = Hub.installedVersion(c, rel.pkg);
    // Other packages at the same or a newer version are reported "skipped". This app's own package
    // is left to the silent check below.
    if (installed >= rel.versionCode && !rel.pkg.equals(c.getPackageName())) {
      Hub.report(c, rel.id, "skipped", "النسخة نفسها أو أحدث مثبتة ("+installed+")");
      return;
    }
    // Our own package is already at this version or newer: nothing to do.
    if (rel.pkg.equals(c.getPackageName()) && installed >= rel.versionCode) {
      return;
    }
    PowerManager pm = c.getSystemService(PowerManager.class);
    PowerManager.WakeLock wl =
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "claudeinstaller:install");
    // The 10-minute timeout releases the lock on its own even if the install runs long.
    wl.acquire(10 * 60_000L);
    try {
      status = "تنزيل " + rel.label + "…";
      MainActivity.refreshIfVisible();
      Hub.report(c, rel.id, "downloading", "");
      // HTTP errors and a hash mismatch from `download` land in the catch below and are reported
      // as "failed".
      File apk = Hub.download(c, rel);
      status = "تثبيت " + rel.label + "…";
      MainActivity.refreshIfVisible();
      Installer.install(c, apk, rel);
    } catch (Exception e) {
      Hub.report(c, rel.id, "failed", e.getMessage());
      Installer.notify(
          c,
          1000 + (rel.pkg.hashCode() & 0xFFFF),
          "فشل تنزيل " + rel.label,
          String.valueOf(e.getMessage()),
          null);
    } finally {
      // Restores the ready message only while the stream is up; otherwise the last status is kept.
      status = connected ? "متصل وجاهز" : status;
      MainActivity.refreshIfVisible();
      // The timeout may already have released the lock, and releasing an unheld wake lock throws.
      if (wl.isHeld()) {
        wl.release();
      }
    }
  }

  @Override
  public void onDestroy() {
    // Order matters: clearing `running` first makes the loop exit instead of reconnecting, `kick`
    // unblocks `readLine`, and the interrupt ends any sleep.
    running = false;
    kick();
    if (loop != null) {
      loop.interrupt();
    }
    try {
      getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netCb);
    } catch (Exception ignored) {
      // ignore
    }
    // Lets already queued releases finish but accepts no new ones.
    worker.shutdown();
    connected = false;
    status = "متوقف";
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent i) {
    // Returns null, so the service can only be started, not bound.
    return null;
  }
}
