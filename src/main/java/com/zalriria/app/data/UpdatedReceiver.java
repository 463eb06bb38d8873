/*
 * Runs after Android has installed a new build over this app. It removes update.apk from the cache
 * directory and starts the app's launcher activity again.
 */
package com.zalriria.app.data;

/** Deletes the downloaded update and relaunches the app once Android has replaced it. */
public final class UpdatedReceiver extends android.content.BroadcastReceiver {
  @Override
  public void onReceive(android.content.Context context, android.content.Intent intent) {
    // Any other action delivered to this receiver is ignored.
    if (!android.content.Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

    // The downloaded file is no longer needed once the new build is in.
    new java.io.File(context.getCacheDir(), "update.apk").delete();

    android.content.Intent launch = context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());
    // A package with only a TV launcher entry has no regular launch intent, so the leanback one is
    // tried next; with neither, the app is not restarted.
    if (launch == null) {
      launch = context.getPackageManager()
          .getLeanbackLaunchIntentForPackage(context.getPackageName());
    }
    if (launch == null) return;

    try {
      context.startActivity(launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Throwable ignored) {
      // Relaunching is best effort.
    }
  }
}
