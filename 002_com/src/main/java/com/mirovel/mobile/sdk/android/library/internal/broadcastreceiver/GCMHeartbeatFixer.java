/*
 * Keeps a heartbeat going by having the alarm service fire this receiver, which sends two
 * heartbeat broadcasts and schedules its own next alarm. enable first runs disable, then checks
 * the push-authentication flag and the network, and only with a positive interval turns the
 * receiver component on and sets the first one-shot alarm. The interval rides in the alarm intent,
 * so each onReceive reschedules with the same value until disable cancels it or enable replaces
 * it.
 */
package com.mirovel.mobile.sdk.android.library.internal.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.internal.model.EnrollmentModel;
import com.mirovel.mobile.sdk.android.library.internal.utils.NetworkStateIndicator;

/**
 * Forces the GCM heartbeat by periodically broadcasting heartbeat intents,
 * with an interval depending on the current network connection.
 */
public class GCMHeartbeatFixer extends BroadcastReceiver {
  /**
   * Key of the interval, in milliseconds, that each alarm intent carries so onReceive can schedule
   * the next ping with it.
   */
  static final String EXTRA_INTERVAL = "interval";
  private static final int WIFI_HEARTBEAT_INTERVAL_IN_MINUTES = 3;
  private static final int NON_WIFI__HEARTBEAT_INTERVAL_IN_MINUTES = 10;
  /**
   * Turns minutes into milliseconds: Wi-Fi gives 3 × 60000 = 180000, other connections 10 × 60000
   * = 600000.
   */
  private static final int ONE_MINUTE_IN_MILLISECONDS = 60000;
  private static final String TAG = GCMHeartbeatFixer.class.getSimpleName();

  public static void enable(Context context, NetworkStateIndicator networkStateIndicator) {
    disable(context);

    Log.d(TAG, "Enabling...");

    // Only an explicit false stops here; a null result lets enabling continue.
    if (Boolean.FALSE.equals(EnrollmentModel.isPushAuthenticationEnabled(context))) {
      Log.d(TAG, "Push authentication not activate - heartbeat fixer disabled.");
      return;
    }

    final int interval = getPingIntervalInMilliseconds(networkStateIndicator);
    // 0 comes back when the indicator is null or reports no connection; the receiver then stays
    // disabled from the earlier disable call.
    if (interval <= 0) {
      Log.d(TAG, "No internet connection - heartbeat fixer disabled");
      return;
    }

    // The component is enabled before the alarm is set so the broadcast it fires can reach this
    // receiver.
    setComponentEnabledSetting(context, true);
    schedulePing(context, interval);

    Log.d(TAG, "Heartbeat fixer enabled");
  }

  public static void disable(Context context) {
    Log.d(TAG, "Disabling...");

    cancelScheduledPing(context);
    setComponentEnabledSetting(context, false);

    Log.d(TAG, "Heartbeat fixer disabled");
  }

  private static void setComponentEnabledSetting(final Context pContext, final boolean pEnabled) {
    final ComponentName receiver = new ComponentName(pContext, GCMHeartbeatFixer.class);
    final int state = pEnabled
        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    final PackageManager packageManager = pContext.getPackageManager();
    packageManager.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    Log.d(TAG, "Changing component state - " + (pEnabled ? "enabled" : "disabled"));
  }

  private static void schedulePing(Context context, int interval) {
    final long triggerTime = computeNextPingTime(interval);
    final Intent intent = prepareIntentWithExtraInterval(context, interval);
    final AlarmManager alarmManager = getAlarmManager(context);
    // ELAPSED_REALTIME does not wake the device, and set fires only once, so repetition depends on
    // onReceive calling schedulePing again.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerTime, getPendingIntent(context, intent));
    Log.d(TAG, "Ping scheduled with " + interval / 1000 + "s interval");
  }

  public static void cancelScheduledPing(Context context) {
    final Intent intent = new Intent(context, GCMHeartbeatFixer.class);
    // The intent has no extra, but pending intents match on the intent without its extras, so this
    // targets the alarm schedulePing set.
    getAlarmManager(context).cancel(getPendingIntent(context, intent));
    Log.d(TAG, "Ping canceled");
  }

  public static int getPingIntervalInMilliseconds(NetworkStateIndicator networkStateIndicator) {
    return ONE_MINUTE_IN_MILLISECONDS * getPingIntervalInMinutes(networkStateIndicator);
  }

  private static int getPingIntervalInMinutes(NetworkStateIndicator networkStateIndicator) {
    if (networkStateIndicator != null && networkStateIndicator.isConnected()) {
      return networkStateIndicator.isWiFiConnection() ? WIFI_HEARTBEAT_INTERVAL_IN_MINUTES : NON_WIFI__HEARTBEAT_INTERVAL_IN_MINUTES;
    }

    return 0;
  }

  private static PendingIntent getPendingIntent(Context context, Intent intent) {
    // Request code 0 and one target class give a single pending broadcast for this receiver;
    // FLAG_CANCEL_CURRENT drops the old one so a new interval extra takes effect.
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static AlarmManager getAlarmManager(Context context) {
    return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  }

  private static Intent prepareIntentWithExtraInterval(Context context, int interval) {
    final Intent intent = new Intent(context, GCMHeartbeatFixer.class);
    intent.putExtra(EXTRA_INTERVAL, interval);

    return intent;
  }

  private static long computeNextPingTime(int interval) {
    return SystemClock.elapsedRealtime() + interval;
  }

  private static void ping(Context context) {
    context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    ping(context);

    // Without the extra this reads 0 and no further ping is scheduled.
    final int interval = intent.getIntExtra(EXTRA_INTERVAL, 0);

    if (interval > 0) {
      schedulePing(context, interval);
    }
  }
}
