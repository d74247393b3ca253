/*
 * On each broadcast, checks connectivity and enables the ping heartbeat when online or disables it
 * otherwise; decodeString builds both log texts.
 */
package com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.internal.NetworkStateIndicator;

/**
 * Enables the GCM heartbeat when the device is online and disables it otherwise.
 */
public class NetworkChanged extends BroadcastReceiver {
  private static final String TAG = NetworkChanged.class.getSimpleName();

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // The same indicator is passed to enable, so the ping interval reflects this same check.
    final NetworkStateIndicator networkState = new NetworkStateIndicator(context);

    if (networkState.isOnline()) {
      Log.d(TAG, decodeString(0, 1, 1).intern());
      GCMHeartbeatFixer.enable(context, networkState);
    } else {
      Log.d(TAG, decodeString(0, 0, 0).intern());
      GCMHeartbeatFixer.disable(context);
    }
  }

  // Rebuilds an obfuscated string from ENCODED_DATA
  private static String decodeString(final int salt1, final int salt2, final int salt3) {
    // Builds 20-3*salt2 bytes. The first byte is 78-3*salt1, and each following byte subtracts the
    // table entry at the next index (from 19*salt3+4 on) and then 3. For example, arguments
    // (0,1,1) give 17 bytes read from index 23, and (0,0,0) give 20 bytes read from index 4.
    int b = 78 - 3 * salt1;
    final byte[] data = new byte[20 - 3 * salt2];
    int index = salt3 * 19 + 4;
    int a = 0;

    while (true) {
      data[a] = (byte) b;
      if (a == data.length - 1) {
        return new String(data, 0);
      }
      b = b - ENCODED_DATA[index++] - 3;
      a++;
    }
  }

  private static final byte[] ENCODED_DATA = {44, -11, 48, -4, -26, -18, -6, 5, -6, 4, 72, -71, -8, -13, 13, -15, -2, -3, 6, -1, -20, 12, -2, -26, -18, -6, 5, -6, 4, 72, -70, -15, -2, -3, 6, -1, -20, 12, -2};
}
