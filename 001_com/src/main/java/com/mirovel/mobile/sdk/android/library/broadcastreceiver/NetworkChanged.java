/*
 * Handles each broadcast it receives by reading a freshly built PushRegistration and routing the
 * context to GCMHeartbeatFixer's enable or disable path, logging a decoded message first.
 */
package com.mirovel.mobile.sdk.android.library.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.PushRegistration;

/**
 * Enables the heartbeat when the push registration is active and disables it otherwise.
 */
@SuppressWarnings("unused")
public class NetworkChanged extends BroadcastReceiver {
  /**
   * Read only by decode and by the seed expressions in onReceive, which take entries 15, 16 and 27
   * as seeds.
   */
  private static final byte[] STRING_TABLE = {51, -120, 45, 116, -26, -18, -6, 5, -6, 4, 37, -40, 4, -16, 4, -1, -2, -26, -18,
      -6, 5, -6, 4, 72, -71, -8, -13, 13, -15, -2, -3, 6, -1, -20, 12, -2, -26, -18, -6, 5, -6, 4, 72, -70, -15,
      -2, -3, 6, -1, -20, 12, -2};

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Built per broadcast, so the branch reflects the registration state at that moment.
    PushRegistration pushRegistration = new PushRegistration(context);
    if (pushRegistration.isActive()) {
      byte tagSeed = (byte) (STRING_TABLE[15] + 1);
      String tag = decode(tagSeed, (byte) tagSeed, (byte) -STRING_TABLE[16]).intern();
      byte messageSeed = (byte) (STRING_TABLE[15] + 1);
      Log.d(tag, decode(messageSeed, (byte) (messageSeed | 0x20), (byte) -STRING_TABLE[15]).intern());
      // enableHeartbeat still checks enrollment and the interval itself, so this branch can end
      // with the heartbeat off.
      GCMHeartbeatFixer.enableHeartbeat(context, pushRegistration);
    }
    else {
      byte tagSeed = (byte) (STRING_TABLE[15] + 1);
      Log.d(decode(tagSeed, (byte) tagSeed, (byte) -STRING_TABLE[16]).intern(),
          decode((byte) (STRING_TABLE[15] + 1), (byte) STRING_TABLE[27], (byte) (STRING_TABLE[15] + 1)).intern());
      GCMHeartbeatFixer.disableHeartbeat(context);
    }
  }

  // Rebuilds a string from the encoded table.
  private static String decode(byte valueSeed, short indexSeed, int lengthSeed) {
    // The output is 20 - 3 * lengthSeed bytes long. The first byte is 78 - 3 * valueSeed, and each
    // next byte subtracts data[index] + 3, reading from indexSeed + 4. A lengthSeed of 7 or more
    // makes the length negative and throws.
    int index = indexSeed;
    index += 4;
    int length = 20 - 3 * lengthSeed;
    int position = -1;
    int value = 78 - 3 * valueSeed;
    byte[] data = STRING_TABLE;
    byte[] result = new byte[length];
    // length now holds the last position, so the loop returns right after writing it.
    length--;
    while (true) {
      position++;
      result[position] = (byte) value;
      if (position == length) {
        return new String(result, 0);
      }
      byte delta = data[index];
      index++;
      value = value - delta - 3;
    }
  }
}
