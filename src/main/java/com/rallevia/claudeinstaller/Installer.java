package com.rallevia.claudeinstaller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** Notification channels, notices, and PackageInstaller sessions. */
final class Installer {

  private Installer() {}

  static void channels(Context c) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(
        new NotificationChannel("service", "الاتصال بالسيرفر", NotificationManager.IMPORTANCE_LOW));
    nm.createNotificationChannel(
        new NotificationChannel("installs", "التثبيت", NotificationManager.IMPORTANCE_HIGH));
  }

  static void notify(Context c, int id, String title, String text, PendingIntent tap) {
    channels(c);
    Notification n =
        new Notification.Builder(c, "installs")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build();
    c.getSystemService(NotificationManager.class).notify(id, n);
  }

  /** Writes the APK into a new session and commits it; the result goes to InstallResultReceiver. */
  static void install(Context c, File apk, Hub.Release rel) throws IOException {
    PackageInstaller pi = c.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(rel.pkg);
    try (PackageInstaller.Session s = pi.openSession(pi.createSession(params))) {
      try (OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
        Files.copy(apk.toPath(), out);
        s.fsync(out);
      }
      Intent done =
          new Intent(c, InstallResultReceiver.class)
              .putExtra("release_id", rel.id)
              .putExtra("label", rel.label)
              .putExtra("pkg", rel.pkg);
      // mutable: the system adds EXTRA_STATUS (and the confirmation intent)
      s.commit(
          PendingIntent.getBroadcast(
                  c,
                  rel.id.hashCode(),
                  done,
                  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
              .getIntentSender());
    }
  }
}
