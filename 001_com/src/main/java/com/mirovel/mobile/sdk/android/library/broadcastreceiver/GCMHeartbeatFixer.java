/*
 * Runs a self-renewing heartbeat alarm for push delivery. enableHeartbeat clears any earlier
 * alarm, checks enrollment and the push registration, then enables this receiver and schedules a
 * one-shot alarm that carries its interval as an extra. Each time the alarm fires, onReceive sends
 * two broadcasts and schedules the next alarm from that extra, so the chain continues until
 * disableHeartbeat cancels it and disables the receiver. Every log text and system-service name
 * comes from decode over the shared byte table.
 */
package com.mirovel.mobile.sdk.android.library.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.model.EnrollmentManager;

import unnamed.PushRegistration;

@SuppressWarnings("unused")
public class GCMHeartbeatFixer extends BroadcastReceiver {
  /**
   * Read only by decode. Each call walks a run of entries starting at an offset derived from its
   * index seed, so changing one entry changes every string whose run passes over it.
   */
  private static final byte[] STRING_TABLE = {68, -102, 64, -48, 36, -3, -12, -73, 64, 19, -2, -13, -4, 8, 5, -12, -7, -3, 18,
      -12, 5, -2, -79, 77, 0, 4, -85, 64, 1, 16, -12, 12, -22, 18, -16, -70, 12, -14, 71, -4, -5, 16, 1, -19, 2,
      -5, 18, -85, 69, 2, 14, -20, 12, -83, 67, 4, 9, -19, 0, 9, -8, -2, -55, 11, -3, -64, 56, 7, -1, -9, 4, -8,
      -56, 50, 12, -11, 13, -4, -7, -6, -55, 58, 4, 5, -16, 8, 5, -71, 50, 1, 16, -12, 5, -2, -65, 24, 12, -20,
      10, -2, 19, -24, -4, -5, 16, 1, -19, 2, -5, 18, 32, -80, 72, 4, 5, -16, 12, -5, -10, 14, -85, 66, 11, -2,
      -1, -10, -3, 16, -12, 5, -2, -79, 12, -14, 71, -4, -5, 16, 1, -19, 2, -5, 18, -85, 69, 2, 14, -20, 12, -83,
      67, 4, 9, -19, 0, 9, -8, -2, 36, 9, -19, 0, 9, -4, 4, -8, -58, -1, -1, 8, -14, 0, 9, -8, -2, 11, -3, -64,
      56, 7, -1, -9, 4, -8, -56, 50, 12, -11, 13, -4, -7, -6, -55, 58, 4, 5, -16, 8, 5, -71, 50, 1, 16, -12, 5,
      -2, -65, 30, -11, 15, 11, -24, -4, -5, 16, 1, -19, 2, -5, 18, 28, -5, 16, 1, -19, 2, -5, 18, -85, 69, 2, 14,
      -20, 12, -83, 67, 4, 9, -19, 0, 9, -8, -2, 40, -14, 0, 9, -4, 4, -8, -58, -1, -1, 24, 4, -8, -72, 66, -3,
      12, -12, 1, 6, -8, -2, 36, -8, 12, -8, 1, 4, -8, -72, 66, 11, -3, 2, -2, -2, -10, 8, 5, -85, 82, 0, -20, 18,
      -16, -70, 12, -14, 10, -12, 16, -6, -84, 72, 4, 5, -16, 12, 3, -22, 10, -5, 9, -6, 28, -5, 16, 1, -19, 2,
      -5, 18, -47, 34, 14, -20, 12, 28, -5, 16, 1, -19, 2, -5, 18, -85, 69, 2, 14, -20, 12, -83, 68, 8, -14, 0, 9,
      -8, -2, 4, 9, -19, 0, 9, -8, -2, 24, 4, -8, -72, 82, -17, 4, -4, -2, 16, -10, -8, -2, -69, 86, -15, 10, -13,
      -73, 4, 5, -16, 12, 3, -22, 10};
  /**
   * Used only inside seed expressions such as stringKey & 0xeb that are passed to decode; changing
   * it changes those decoded strings.
   */
  private static int stringKey = 55;

  /**
   * The extra key shared by buildHeartbeatIntent and onReceive. The interval in milliseconds
   * travels under it, so each fired alarm can schedule the next one.
   */
  private static final String intentExtra = decode((byte) STRING_TABLE[98], (byte) STRING_TABLE[301], (short) STRING_TABLE[24]);
  private static final String logTag = decode((byte) 44, (byte) STRING_TABLE[31], (short) STRING_TABLE[2]);


  public static void enableHeartbeat(Context context, PushRegistration pushRegistration) {
    // Starting from a cleared state means a repeat call replaces the alarm rather than adding one.
    // It also leaves the receiver disabled if a check below returns early.
    disableHeartbeat(context);

    Log.d(logTag, decode((byte) 46, (byte) STRING_TABLE[262], (short) 125));
    // Only an explicit FALSE stops here; a null from isEnrolled falls through to the interval
    // check.
    if (Boolean.FALSE.equals(EnrollmentManager.isEnrolled(context))) {
      Log.d(logTag, decode((byte) (stringKey & 0xeb), (byte) stringKey, (short) 364));
      return;
    }

    // Minutes times 60000. An active registration that needs the short interval gives 3 * 60000 =
    // 180000 ms; any other active one gives 600000 ms; an inactive one gives 0 and returns below.
    int interval = 60000 * (pushRegistration.isActive() ? (pushRegistration.needsShortInterval() ? 3 : 10) : 0);
    if (interval <= 0) {
      Log.d(logTag, decode((byte) (stringKey & 0xed), (byte) 44, (short) 258));
      return;
    }


    // The component is enabled before the alarm is set, since a disabled receiver is not delivered
    // the broadcast.
    setReceiverEnabled(context, true);
    scheduleAlarm(context, interval);

    Log.d(logTag, decode((byte) 43, (byte) STRING_TABLE[18], (short) -STRING_TABLE[3]));
  }

  public static void disableHeartbeat(Context context) {
    Log.d(logTag, decode((byte) -STRING_TABLE[315], (byte) STRING_TABLE[67], (short) 210));
    cancelAlarm(context);
    setReceiverEnabled(context, false);
    Log.d(logTag, decode((byte) 43, (byte) STRING_TABLE[9], (short) 148));
  }


  /**
   * Changes this receiver's enabled state through PackageManager; DONT_KILL_APP keeps the running
   * process alive across the change.
   */
  private static void setReceiverEnabled(Context context, boolean enabled) {
    ComponentName receiver = new ComponentName(context, GCMHeartbeatFixer.class);
    PackageManager packageManager = context.getPackageManager();

    int state = (enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

    packageManager.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    Log.d(logTag, decode((byte) -STRING_TABLE[3], (byte) -STRING_TABLE[32], (short) 103)
        + (enabled
        ? decode((byte) STRING_TABLE[50], (byte) STRING_TABLE[44], (short) (STRING_TABLE[44] | 0xc5))
        : decode((byte) STRING_TABLE[209], (byte) STRING_TABLE[301], (short) 26)));
  }

  private static void scheduleAlarm(Context context, int interval) {
    // ELAPSED_REALTIME counts from boot including sleep but does not wake the device, so delivery
    // happens at the first wake after this time.
    long wakeUpTime = SystemClock.elapsedRealtime() + interval;

    Intent intent = buildHeartbeatIntent(context, interval);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(
        decode((byte) STRING_TABLE[18], (byte) STRING_TABLE[24], (short) STRING_TABLE[23]));
    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // set is one-shot; repetition comes only from onReceive calling scheduleAlarm again.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME, wakeUpTime, pending);

    // Logs the interval in whole seconds, for example 180000 ms prints 180.
    Log.d(logTag, decode((byte) (stringKey & 0xeb), (byte) STRING_TABLE[209], (short) STRING_TABLE[9]) + (interval / 1000)
        + decode((byte) STRING_TABLE[24], (byte) STRING_TABLE[14], (short) -STRING_TABLE[7]));
  }

  private static void cancelAlarm(Context context) {
    // Built without the interval extra. It still refers to scheduleAlarm's pending broadcast
    // because PendingIntent matching uses the component and request code 0, not extras.
    Intent intent = new Intent(context, GCMHeartbeatFixer.class);
    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    getAlarmManager(context).cancel(pending);
    Log.d(logTag, decode((byte) (stringKey & 0xeb), (byte) STRING_TABLE[13], (short) 115));
  }


  private static AlarmManager getAlarmManager(Context context) {
    return (AlarmManager) context.getSystemService(
        decode((byte) STRING_TABLE[18], (byte) STRING_TABLE[24], (short) STRING_TABLE[23]));
  }

  private static Intent buildHeartbeatIntent(Context context, int interval) {
    Intent intent = new Intent(context, GCMHeartbeatFixer.class);
    intent.putExtra(intentExtra, interval);
    return intent;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Both broadcasts go out on every tick before the next alarm is scheduled.
    context.sendBroadcast(new Intent(decode((byte) STRING_TABLE[29], (byte) (STRING_TABLE[243] + 1), (short) 193)));
    context.sendBroadcast(new Intent(decode((byte) STRING_TABLE[29], (byte) 43, (short) 305)));
    // A missing extra reads as 0, so no further alarm is set and the chain ends.
    int extra = intent.getIntExtra(intentExtra, 0);
    if (extra > 0) {
      scheduleAlarm(context, extra);
    }
  }

  // Rebuilds an interned string from the encoded table.
  private static String decode(byte valueSeed, byte lengthSeed, short indexSeed) {
    // The output has lengthSeed + 5 bytes. The first byte is 115 - valueSeed, and each next byte
    // adds data[index] + 1, reading the table from 368 - indexSeed onward. A lengthSeed below -4
    // throws.
    int length = lengthSeed;
    length += 5;
    int value = 115 - valueSeed;
    int position = 0;
    byte[] data = STRING_TABLE;
    int index = 368 - indexSeed;
    byte[] result = new byte[length];
    while (true) {
      result[position++] = (byte) value;
      if (position == length) {
        // The hibyte constructor maps each byte b to char (0 << 8) | (b & 0xff), which reads the
        // bytes as Latin-1; intern returns one shared instance per text.
        return new String(result, 0).intern();
      }
      value = value + data[index] + 1;
      index++;
    }
  }
}
