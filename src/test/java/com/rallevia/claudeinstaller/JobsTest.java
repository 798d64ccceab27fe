package com.rallevia.claudeinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import hub.HubStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The jobs of ../shared/JOBS.md, against the hub stand-in, with SystemInstaller as the system. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemInstaller.class)
public class JobsTest {
  private static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";
  private final ByteArrayOutputStream hubLog = new ByteArrayOutputStream();
  private final PrintStream out = System.out;
  private final Application app = RuntimeEnvironment.getApplication();
  private Path drop;
  private HubStub hub;
  private ServiceController<HubService> service;

  @Before
  public void startHub() throws Exception {
    System.setOut(new PrintStream(hubLog, true, "UTF-8"));
    drop = Files.createTempDirectory("drop");
    hub = new HubStub(0, "4821", drop.toFile());
    MainActivity.visible = false;
    SystemInstaller.pending.clear();
  }

  @After
  public void stopHub() {
    hub.stop(); // first, so that the service's open stream ends
    if (service != null) {
      service.destroy();
    }
    System.setOut(out);
  }

  private void pair() throws Exception {
    Hub.pair(app, "http://127.0.0.1:" + hub.port(), "4821", "هاتفي");
  }

  private void publish() throws Exception {
    Files.copy(Path.of("target/notes.apk"), drop.resolve("notes.apk"));
    Files.writeString(drop.resolve("notes.json"),
        "{\"package\":\"com.example.notes\",\"label\":\"ملاحظات\",\"versionCode\":3}");
    await(() -> reported("release {"));
  }

  private void startService() {
    service = Robolectric.buildService(HubService.class).create().startCommand(0, 1);
  }

  private boolean reported(String line) {
    return hubLog.toString().contains(line);
  }

  private void await(BooleanSupplier done) throws Exception {
    boolean ok = false;
    for (int i = 0; i < 200 && !(ok = done.getAsBoolean()); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(ok);
  }

  private Notification notice(String title) {
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
        return n;
      }
    }
    return null;
  }

  @Test
  public void pairsFromTheScreenAndShowsAWrongCode() throws Exception {
    MainActivity screen = Robolectric.setupActivity(MainActivity.class);
    TextView status = screen.findViewById(R.id.status);
    ((EditText) screen.findViewById(R.id.server)).setText("http://127.0.0.1:" + hub.port());
    ((EditText) screen.findViewById(R.id.code)).setText("1111");
    screen.findViewById(R.id.pair).performClick();
    await(() -> status.getText().toString().equals("فشل الربط: رمز الربط غير صحيح"));
    ((EditText) screen.findViewById(R.id.code)).setText("4821");
    screen.findViewById(R.id.pair).performClick();
    await(() -> Hub.paired(app));
    await(() -> shadowOf(app).getNextStartedService() != null);
  }

  @Test
  public void receivesAPushedReleaseAndInstallsItOnceConfirmed() throws Exception {
    pair();
    startService();
    await(() -> HubService.status.equals("متصل وجاهز"));
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    publish();
    await(() -> reported("status r1 waiting_user"));
    assertTrue(reported("status r1 downloading"));
    Notification confirm = notice("اضغط لتثبيت ملاحظات");
    assertEquals(CONFIRM,
        shadowOf(confirm.contentIntent).getSavedIntent().getAction());
    SystemInstaller.answer(true);
    await(() -> reported("status r1 installed"));
    Notification installed = notice("تم تثبيت ملاحظات");
    assertEquals("com.example.notes",
        shadowOf(installed.contentIntent).getSavedIntent().getComponent().getPackageName());
  }

  @Test
  public void catchesUpSkipsAnInstalledVersionAndHandlesAReleaseOnce() throws Exception {
    pair();
    publish();
    PackageInfo newer = new PackageInfo();
    newer.packageName = "com.example.notes";
    newer.setLongVersionCode(3);
    shadowOf(app.getPackageManager()).installPackage(newer);
    startService();
    await(() -> reported("status r1 skipped"));
    Hub.Release rel = Hub.parse(Hub.request(app, "/api/device/releases?after=0", "GET", null)).get(0);
    HubService.process(app, rel, false);
    HubService.process(app, rel, true);
    await(() -> hubLog.toString().split("status r1 skipped").length == 3);
    Thread.sleep(300);
    assertEquals(3, hubLog.toString().split("status r1 skipped").length);
  }

  @Test
  public void failsADownloadThatDoesNotMatchOrIsMissing() throws Exception {
    pair();
    publish();
    Hub.Release rel = Hub.parse(Hub.request(app, "/api/device/releases?after=0", "GET", null)).get(0);
    rel.sha256 = "00";
    HubService.process(app, rel, true);
    await(() -> reported("status r1 failed بصمة الملف غير مطابقة"));
    assertFalse(new File(app.getCacheDir(), "apks/r1.apk").exists());
    rel.id = "r9";
    HubService.process(app, rel, true);
    await(() -> notice("فشل تنزيل ملاحظات").extras.getString(Notification.EXTRA_TEXT)
        .equals("تعذّر التنزيل: HTTP 404"));
  }

  @Test
  public void aRevokedTokenUnpairsAndStopsTheService() throws Exception {
    pair();
    Hub.prefs(app).edit().putString("token", "revoked").apply();
    startService();
    await(() -> shadowOf(service.get()).isStoppedBySelf());
    assertFalse(Hub.paired(app));
    assertEquals("أُلغي ربط هذا الجهاز من السيرفر", HubService.status);
  }

  @Test
  public void theScreenReinstallsFromTheListAndUnpairs() throws Exception {
    pair();
    publish();
    MainActivity screen = Robolectric.setupActivity(MainActivity.class);
    ListView list = screen.findViewById(R.id.list);
    await(() -> list.getCount() == 1);
    list.performItemClick(null, 0, 0);
    await(() -> {
      Intent started = shadowOf(app).getNextStartedActivity();
      return started != null && CONFIRM.equals(started.getAction());
    });
    SystemInstaller.answer(false);
    await(() -> reported("status r1 failed أُلغي التثبيت"));
    assertEquals("أُلغي التثبيت", notice("فشل تثبيت ملاحظات").extras.getString(Notification.EXTRA_TEXT));
    screen.findViewById(R.id.unpair).performClick();
    assertFalse(Hub.paired(app));
    assertNotNull(shadowOf(app).getNextStoppedService());
  }
}
