package com.rallevia.claudeinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for the system's package installer, in the host and the tests: a committed session
 * first asks the user to confirm (STATUS_PENDING_USER_ACTION with a confirmation intent), then
 * {@link #answer} installs the written APK as the system would, or refuses it.
 */
@Implements(PackageInstaller.Session.class)
public class SystemInstaller extends ShadowPackageInstaller.ShadowSession {
  static final Queue<Object[]> pending = new ConcurrentLinkedQueue<>(); // {status receiver, APK}
  private File apk;

  @Implementation
  @Override
  protected OutputStream openWrite(String name, long offset, long length) throws IOException {
    apk = File.createTempFile("session", ".apk");
    return new FileOutputStream(apk);
  }

  @Implementation
  @Override
  protected void commit(IntentSender receiver) {
    pending.add(new Object[] {receiver, apk});
    send(receiver, PackageInstaller.STATUS_PENDING_USER_ACTION,
        new Intent("android.content.pm.action.CONFIRM_INSTALL"));
  }

  /** The user confirms (the APK is parsed and installed) or refuses the oldest session. */
  static void answer(boolean confirm) {
    Object[] s = pending.poll();
    if (s == null) {
      System.out.println("[system] no install is waiting");
      return;
    }
    Context c = RuntimeEnvironment.getApplication();
    PackageManager pm = c.getPackageManager();
    PackageInfo pi =
        pm.getPackageArchiveInfo(((File) s[1]).getPath(), PackageManager.GET_ACTIVITIES);
    int status = !confirm ? PackageInstaller.STATUS_FAILURE_ABORTED
        : pi == null ? PackageInstaller.STATUS_FAILURE_INVALID : PackageInstaller.STATUS_SUCCESS;
    if (status == PackageInstaller.STATUS_SUCCESS) {
      shadowOf(pm).installPackage(pi);
      if (pi.activities != null) {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = pi.activities[0];
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pi.packageName), launcher);
      }
    }
    send((IntentSender) s[0], status, null);
  }

  private static void send(IntentSender to, int status, Intent confirm) {
    Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    try {
      to.sendIntent(RuntimeEnvironment.getApplication(), 0,
          confirm == null ? fill : fill.putExtra(Intent.EXTRA_INTENT, confirm), null, null);
    } catch (IntentSender.SendIntentException e) {
      throw new IllegalStateException(e);
    }
  }
}
