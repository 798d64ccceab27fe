/*
 * Turns a PackageInstaller status broadcast into a server status report, a notification and a UI
 * refresh. It expects extras "release_id", "label" and "pkg". When user consent is needed, the
 * system confirmation screen opens directly while MainActivity is visible; otherwise the user gets
 * a notification that opens it.
 */
package com.rallevia.claudeinstaller;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives the PackageInstaller session result (success / user-consent / failure). */
public class InstallResultReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context c, Intent i) {
    // A broadcast without a status is treated as a generic failure.
    int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    String relId = i.getStringExtra("release_id");
    String label = i.getStringExtra("label");
    String pkg = i.getStringExtra("pkg");
    String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    // Same id formula as `HubService.process`, so notices for one package replace each other; a
    // null package gives id 1000.
    int notifId = 1000 + (pkg == null ? 0 : (pkg.hashCode() & 0xFFFF));

    switch (status) {
      case PackageInstaller.STATUS_PENDING_USER_ACTION:
        // The system confirmation intent; nothing is reported or shown when it is absent.
        Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm != null) {
          // Needed to start an activity from a receiver context, which is not an activity.
          confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          Hub.report(c, relId, "waiting_user", "بانتظار موافقة المستخدم");
          // Opens the confirmation directly only when the UI is visible; if that throws, it falls
          // back to the notification below.
          if (MainActivity.visible) {
            try {
              c.startActivity(confirm);
              return;
            } catch (Exception ignored) {
              // ignore
            }
          }
          PendingIntent pi =
              PendingIntent.getActivity(
                  c,
                  notifId,
                  confirm,
                  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          Installer.notify(
              c, notifId, "اضغط لتثبيت " + label, "وصل تطبيق جديد من كلود", pi);
        }
        // Both consent paths return here, so the UI refresh at the end runs only for success and
        // failure.
        return;
      case PackageInstaller.STATUS_SUCCESS:
        Hub.report(c, relId, "installed", "");
        Intent open =
            pkg == null ? null : c.getPackageManager().getLaunchIntentForPackage(pkg);
        PendingIntent pi =
            open == null
                ? null
                : PendingIntent.getActivity(
                    c,
                    notifId,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Installer.notify(c, notifId, "تم تثبيت " + label, "اضغط لفتحه", pi);
        break;
      default:
        String reason = describe(status, msg);
        Hub.report(c, relId, "failed", reason);
        Installer.notify(c, notifId, "فشل تثبيت " + label, reason, null);
    }
    MainActivity.refreshIfVisible();
  }

  /**
   * Maps known failure codes to fixed messages; any other code uses the system's message, or a
   * generic text when that is null.
   */
  static String describe(int status, String msg) {
    switch (status) {
      case PackageInstaller.STATUS_FAILURE_ABORTED:
        return "أُلغي التثبيت";
      case PackageInstaller.STATUS_FAILURE_BLOCKED:
        return "منعه النظام";
      case PackageInstaller.STATUS_FAILURE_CONFLICT:
        return "تعارض: النسخة المثبتة موقّعة بمفتاح مختلف، احذفها أولاً";
      case PackageInstaller.STATUS_FAILURE_INVALID:
        return "ملف غير صالح";
      case PackageInstaller.STATUS_FAILURE_STORAGE:
        return "لا توجد مساحة كافية";
      case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
        return "غير متوافق مع هذا الجهاز";
      default:
        return msg == null ? "فشل غير معروف" : msg;
    }
  }
}
