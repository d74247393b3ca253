/*
 * Schedules a one-shot alarm that fires this receiver, which clears the session key from the
 * payload encryption model. Only one clean is pending at a time, since each scheduleClean replaces
 * the previous alarm.
 */
package com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.internal.model.MirovelClientModelProvider;

import java.util.concurrent.TimeUnit;

/**
 * Clears the session key when the scheduled alarm fires.
 */
public class SessionCleaner extends BroadcastReceiver {

  /**
   * Requires the MirovelClient instance to be set up with a context before calling.
   */
  public static void scheduleCleanAfterHour() {
    // The context comes from the client singleton, so the one-hour clean can be scheduled without
    // a caller-supplied context.
    final Context context = MirovelClient.getInstance().getContext();
    SessionCleaner.scheduleClean(context, 60);
  }

  public static void scheduleClean(final Context context, final int minutesFromNow) {
    final Intent intent = new Intent(context, SessionCleaner.class);
    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Request code 0 with FLAG_CANCEL_CURRENT replaces any pending clean, so each call pushes the
    // clean back to minutesFromNow from now.
    final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    alarmManager.set(AlarmManager.ELAPSED_REALTIME, computeAlarmTime(minutesFromNow), pendingIntent);
  }

  private static long computeAlarmTime(int minutesFromNow) {
    // For example, 60 minutes adds 3,600,000 ms to the time since boot; an ELAPSED_REALTIME alarm
    // does not wake the device when it comes due.
    return SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(minutesFromNow);
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    cleanSession();
  }

  private void cleanSession() {
    MirovelClientModelProvider.getPayloadEncryptionModel().clearSessionKey();
  }
}
