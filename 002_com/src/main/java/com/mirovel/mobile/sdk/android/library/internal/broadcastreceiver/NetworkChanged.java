/*
 * Checks connectivity on each broadcast it receives and switches the heartbeat on through
 * GCMHeartbeatFixer.enable when connected, or off through disable when not.
 */
package com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.internal.utils.NetworkStateIndicator;

public class NetworkChanged extends BroadcastReceiver {

  private static final String TAG = NetworkChanged.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    // The same indicator is passed on, so enable picks its interval from this state reading.
    final NetworkStateIndicator networkStateIndicator = new NetworkStateIndicator(context);

    if (networkStateIndicator.isConnected()) {
      Log.d(TAG, "Network connected");
      GCMHeartbeatFixer.enable(context, networkStateIndicator);
    } else {
      Log.d(TAG, "Network disconnected");
      GCMHeartbeatFixer.disable(context);
    }
  }
}
