/*
 * Clears the client's stored sessions when its alarm fires. scheduleClean sets a one-shot alarm
 * with request code 0 and FLAG_CANCEL_CURRENT, so each new schedule replaces the previous pending
 * one.
 */
package com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.internal.ClientInstanceHolder;

import java.util.concurrent.TimeUnit;

/**
 * Broadcast Receiver which clears expired sessions when its alarm fires.
 */
public class SessionCleaner extends BroadcastReceiver {

  /**
   * Cleans expired sessions
   */
  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Clears the storage held by ClientInstanceHolder.
    ClientInstanceHolder.getStorage().clear();
  }

  /**
   * Schedule to clean sessions after 1 hour
   */
  public static void scheduleCleanAfterHour() {
    // Uses the context of the MirovelClient instance.
    final Context context = MirovelClient.getInstance().getContext();
    scheduleClean(context, 60);
  }

  /**
   * Schedule to clean sessions after provided time
   */
  public static void scheduleClean(final Context context, final int minutesAfter) {
    final Intent intent = new Intent(context, SessionCleaner.class);
    final AlarmManager alarm = (AlarmManager) context.getSystemService(decodeString().intern());
    final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


    // For example, 60 minutes adds 3,600,000 ms to elapsed time; ELAPSED_REALTIME does not wake
    // the device, so the alarm fires at the next wake after the due time.
    alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(minutesAfter), pendingIntent);
  }

  // Rebuilds an obfuscated string from ENCODED_DATA
  private static String decodeString() {
    // Builds five bytes starting at 0x61, each one adding the table entry at index 4+a plus 3, so
    // entries 4 to 7 are read.
    int b = 0x61;
    final byte[] data = new byte[4 + 1];
    int a = 0;

    while (true) {
      data[a] = (byte) b;
      if (a == 4) {
        return new String(data, 0);
      }
      b += ENCODED_DATA[4 + a++] + 3;
    }
  }

  private static final byte[] ENCODED_DATA = {106, -77, -100, -99, 8, -14, 14, -8};
}
