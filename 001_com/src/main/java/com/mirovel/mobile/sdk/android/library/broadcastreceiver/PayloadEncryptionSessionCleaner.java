/*
 * Holds one pending one-shot alarm that, when delivered, has the SDK session manager clear its
 * sessions. scheduleCleanup takes its context from the MirovelClient singleton, so that client
 * must exist before it runs.
 */
package com.mirovel.mobile.sdk.android.library.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.model.SdkComponents;

import java.util.concurrent.TimeUnit;

/**
 * {@link BroadcastReceiver} that clears the payload encryption sessions 60 minutes after it has been scheduled.
 */
public class PayloadEncryptionSessionCleaner extends BroadcastReceiver {
  /**
   * Read only by decode; with offset -1 it reads entries 4 through 7.
   */
  private static final byte[] STRING_TABLE = {49, -84, 36, 16, 8, -14, 14, -8};

  /**
   * Schedules the clean up to be executed 60 minutes from now.
   */
  public static void scheduleCleanup() {
    int reminderInMinutes = 60;
    Context context = MirovelClient.getInstance().getContext();
    Intent intent = new Intent(context, PayloadEncryptionSessionCleaner.class);

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(decode((byte) -1).intern());
    // The component and request code 0 are the same on every call. A later call therefore replaces
    // the earlier alarm and moves the cleanup to 60 minutes after the latest call.
    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // 60 minutes is 3,600,000 ms past elapsed realtime. This clock type does not wake the device,
    // so delivery can come later.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(reminderInMinutes), pending);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    SdkComponents.getSessionManager().clearSessions();
  }

  // Rebuilds a string from the encoded table.
  private static String decode(byte offset) {
    // Always yields five bytes. The first byte is 97, and each next one adds data[index] + 3.
    // index is incremented before each read, so the first delta comes from offset + 5.
    int index = offset;
    index += 4;
    byte[] data = STRING_TABLE;
    int position = 0;
    int value = 97;
    byte[] result = new byte[5];
    while (true) {
      result[position] = (byte) value;
      index++;
      if (position == 4) {
        return new String(result, 0);
      }
      byte delta = data[index];
      position++;
      value = value + delta + 3;
    }
  }
}
