/*
 * Turns the status broadcast from a PackageInstaller update session into an outcome for the app.
 * onReceive handles each delivery once. Success and failure go to the updateHook held by
 * Updater.INSTANCE when one is set, and a pending user action opens the system's install question.
 * describeFailure turns a failure status into a message, which falls back to a Toast when no
 * callback is listening. Relaunching after a successful install happens in UpdatedReceiver, not
 * here.
 */
package com.zalriria.app.data;

import kotlin.jvm.functions.Function2;
import unnamed.Updater;

/** Receives the result of an update install and reports it to the updater. */
public final class UpdateReceiver extends android.content.BroadcastReceiver {
  @Override
  public void onReceive(android.content.Context context, android.content.Intent intent) {
    // A missing EXTRA_STATUS defaults to STATUS_FAILURE, so such a broadcast reaches the default
    // branch and reports the generic failure message.
    int status = intent.getIntExtra(
        android.content.pm.PackageInstaller.EXTRA_STATUS,
        android.content.pm.PackageInstaller.STATUS_FAILURE);

    switch (status) {
      case android.content.pm.PackageInstaller.STATUS_SUCCESS: {
        // The update went through. Relaunching is left to UpdatedReceiver, once the
        // system has replaced the app.
        Function2<Boolean, String, kotlin.Unit> callback = Updater.INSTANCE.getUpdateHook();
        // The hook is read fresh for every broadcast and may be null; with no hook, a success is
        // simply not reported.
        if (callback != null) {
          callback.invoke(true, null);
        }
        return;
      }

      case android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION: {
        // Android needs the user to press Install, so it hands over the question's screen.
        @SuppressWarnings("deprecation")
        android.content.Intent question = intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        // If the system supplies no intent to show, nothing is reported and the install stays
        // waiting.
        if (question != null) {
          try {
            // The context belongs to a broadcast receiver, not an activity, so
            // FLAG_ACTIVITY_NEW_TASK is needed for startActivity to work from it.
            context.startActivity(question.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
          } catch (Throwable ignored) {
            Function2<Boolean, String, kotlin.Unit> callback = Updater.INSTANCE.getUpdateHook();
            if (callback != null) {
              callback.invoke(false, "This device could not show the install question.");
            }
          }
        }
        return;
      }

      default:
        // Every status other than the two cases above lands here, including plain STATUS_FAILURE.
        String reason = describeFailure(status);
        Function2<Boolean, String, kotlin.Unit> callback = Updater.INSTANCE.getUpdateHook();
        if (callback != null) {
          callback.invoke(false, reason);
          return;
        }
        // Reached only when no hook is set.
        android.widget.Toast.makeText(context, reason, android.widget.Toast.LENGTH_LONG).show();
    }
  }

  /** Maps a failed install status to a message for the user. */
  private static String describeFailure(int status) {
    // Statuses without a case here, such as plain STATUS_FAILURE, get the last, generic message.
    switch (status) {
      case android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT:
        return "A different copy of the app is already installed. Remove it first.";
      case android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE:
        return "There is not enough free space.";
      case android.content.pm.PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
        return "This file does not suit this device.";
      case android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED:
        return "The installation was cancelled.";
      case android.content.pm.PackageInstaller.STATUS_FAILURE_BLOCKED:
        return "The device blocked it (for example Play Protect or a parental setting).";
      default:
        return "The update could not be installed.";
    }
  }
}
