package com.rallevia.claudeinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app's start here: Robolectric as the Android host. Opens MainActivity and reads commands
 * (typed, or a script on standard input); starts and stops HubService when the app asks, and
 * stands in for the system's package installer (SystemInstaller).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemInstaller.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
  private ServiceController<HubService> service;
  private final Set<Notification> seen = new HashSet<>();
  private MainActivity screen;

  public static void main(String[] args) {
    JUnitCore.runClasses(Host.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(0);
  }

  @Test
  public void run() throws Exception {
    screen = Robolectric.setupActivity(MainActivity.class);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    pump();
    for (String line; (line = in.readLine()) != null && !line.equals("quit"); pump()) {
      String[] w = line.trim().split(" ", 3);
      switch (w[0]) {
        case "type" -> ((EditText) view(w[1])).setText(w.length > 2 ? w[2] : "");
        case "tap" -> view(w[1]).performClick();
        case "row" -> {
          ListView list = (ListView) view("list");
          int n = Integer.parseInt(w[1]);
          list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        }
        case "wait" -> {
          for (long end = System.currentTimeMillis() + 1000 * Long.parseLong(w[1]);
              System.currentTimeMillis() < end; Thread.sleep(100)) {
            pump();
          }
        }
        case "show" -> print(screen.getWindow().getDecorView());
        case "shot" -> {
          View root = screen.getWindow().getDecorView();
          Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
          root.draw(new Canvas(b));
          try (FileOutputStream out = new FileOutputStream(w[1])) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
          }
        }
        case "confirm", "refuse" -> SystemInstaller.answer(w[0].equals("confirm"));
        default -> System.out.println(
            "commands: type ID TEXT | tap ID | row N | wait SECONDS | show | shot FILE.png"
                + " | confirm | refuse | quit");
      }
    }
  }

  private View view(String id) {
    return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
  }

  /** The host's part: services, the main looper, started activities, posted notices. */
  private void pump() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    for (Intent i; (i = app.getNextStartedService()) != null; ) {
      service = service != null ? service : Robolectric.buildService(HubService.class, i).create();
      service.withIntent(i).startCommand(0, 1);
    }
    if ((app.getNextStoppedService() != null || service != null && shadowOf(service.get()).isStoppedBySelf())
        && service != null) {
      service.destroy();
      service = null;
    }
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
      System.out.println("[system] started " + i.getAction());
    }
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      if (seen.add(n)) {
        System.out.println("[notice] " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
            + n.extras.getString(Notification.EXTRA_TEXT));
      }
    }
  }

  private void print(View v) {
    if (!v.isShown()) {
      return;
    }
    String id = v.getId() > 0 ? screen.getResources().getResourceEntryName(v.getId()) : "";
    if (v instanceof ListView list) {
      for (int i = 0; i < list.getCount(); i++) {
        System.out.println("[" + id + " " + i + "] " + list.getItemAtPosition(i));
      }
    } else if (v instanceof TextView t) {
      System.out.println("[" + id + "] " + t.getText());
    } else if (v instanceof ViewGroup g) {
      for (int i = 0; i < g.getChildCount(); i++) {
        print(g.getChildAt(i));
      }
    }
  }
}
