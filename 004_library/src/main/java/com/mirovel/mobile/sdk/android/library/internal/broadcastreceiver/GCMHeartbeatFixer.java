/*
 * Keeps a ping alarm running while the device is online. enable first cancels and disables
 * everything, then, only if the FlagStorage flag is set and the network gives a positive interval,
 * turns this receiver component on and schedules a one-shot alarm. Each delivery sends two
 * broadcasts and schedules the next alarm from the interval carried in the intent extra, so the
 * chain runs until disable cancels the pending alarm and switches the component off. Log texts and
 * the extra key are built at run time by decodeString.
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

import com.mirovel.mobile.sdk.android.library.internal.FlagStorage;
import com.mirovel.mobile.sdk.android.library.internal.NetworkStateIndicator;

/**
 * Schedules a ping alarm while the device is online.
 * Every received ping sends two broadcasts and schedules the next ping with the same interval.
 */
public class GCMHeartbeatFixer extends BroadcastReceiver {

    private static final String TAG = GCMHeartbeatFixer.class.getSimpleName();

    /**
     * Read by decodeString from index 332 minus its third argument.
     */
    private static final byte[] ENCODED_DATA = {26, -35, -119, 79, 11, -3, -64, 56, 7, -1, -9, 4, -8, -56, 50, 12, -11, 13, -4,
            -7, -6, -55, 58, 4, 5, -16, 8, 5, -71, 50, 1, 16, -12, 5, -2, -65, 24, 12, -20, 10, -2, 19, -24, -4, -5, 16,
            1, -19, 2, -5, 18, 32, -80, 72, 4, 5, -16, 12, -5, -10, 14, -85, 66, 11, -2, -1, -10, -3, 16, -12, 5, -2,
            -79, 12, -14, 71, -4, -5, 16, 1, -19, 2, -5, 18, -85, 69, 2, 14, -20, 12, -83, 67, 4, 9, -19, 0, 9, -8, -2,
            36, 9, -19, 0, 9, -4, 4, -8, -58, -1, -1, 8, -14, 0, 9, -8, -2, 11, -3, -64, 56, 7, -1, -9, 4, -8, -56, 50,
            12, -11, 13, -4, -7, -6, -55, 58, 4, 5, -16, 8, 5, -71, 50, 1, 16, -12, 5, -2, -65, 30, -11, 15, 11, -24,
            -4, -5, 16, 1, -19, 2, -5, 18, 28, -5, 16, 1, -19, 2, -5, 18, -85, 69, 2, 14, -20, 12, -83, 67, 4, 9, -19,
            0, 9, -8, -2, 40, -14, 0, 9, -4, 4, -8, -58, -1, -1, 24, 4, -8, -72, 66, -3, 12, -12, 1, 6, -8, -2, 36, -8,
            12, -8, 1, 4, -8, -72, 66, 11, -3, 2, -2, -2, -10, 8, 5, -85, 82, 0, -20, 18, -16, -70, 12, -14, 10, -12,
            16, -6, -84, 72, 4, 5, -16, 12, 3, -22, 10, 28, -5, 16, 1, -19, 2, -5, 18, -85, 69, 2, 14, -20, 12, -83, 68,
            8, -14, 0, 9, -8, -2, 4, 9, -19, 0, 9, -8, -2, 36, -8, 12, -8, 1, 4, -8, -72, 66, 11, -3, 2, -2, -2, -10, 8,
            5, -85, 82, 0, -20, 18, -16, -70, 69, -6, 7, 2, -8, -2, -57, -13, 24, 4, -8, -72, 82, -17, 4, -4, -2, 16,
            -10, -8, -2, -69, 86, -15, 10, -13, -73, 4, 5, -16, 12, 3, -22, 10, 36, -3, -12, -73, 64, 19, -2, -13, -4,
            8, 5, -12, -7, -3, 18, -12, 5, -2, -79, 77, 0, 4, -85, 64, 1, 16, -12, 12, -18, -70, 12, -14, 71, -4, -5,
            16, 1, -19, 2, -5, 18, -85, 69, 2, 14, -20, 12, -83, 67, 4, 9, -19, 0, 9, -8, -2, -55};

    /**
     * Built once at class load, so createPingIntent and onReceive use the same extra key.
     */
    private static final String PING_INTERVAL_EXTRA = decodeString(10, 50, 7);

    public static void enable(final Context context, final NetworkStateIndicator networkStateIndicator) {
        // Disabling first means a repeated enable never leaves two pending pings. It also turns
        // the component off until setPingEnabled below turns it back on.
        disable(context);

        Log.d(TAG, decodeString(46, 47, 148));

        // Without the flag the receiver stays disabled and no ping is scheduled.
        if (!new FlagStorage(context).hasFlag()) {
            Log.d(TAG, decodeString(35, 0, 0));
            return;
        }

        final int interval = getPingIntervalInMilliseconds(networkStateIndicator);
        // Zero means offline or a null indicator.
        if (interval <= 0) {
            Log.d(TAG, decodeString(37, 9, 281));
            return;
        }

        setPingEnabled(context, true);

        schedulePing(context, interval);

        // The third argument is table entry 320 plus one.
        Log.d(TAG, decodeString(43, 35, (short) (ENCODED_DATA[320] + 1)));
    }

    public static void disable(final Context context) {
        Log.d(TAG, decodeString(47, 46, 233));

        // The cancel matches the scheduled ping because PendingIntent matching ignores extras:
        // same component, same request code 0.
        cancelScheduledPing(context);
        setPingEnabled(context, false);

        Log.d(TAG, decodeString(43, 34, 171));
    }

    private static void setPingEnabled(final Context context, final boolean enabled) {
        // The component state decides whether the system delivers broadcasts to this receiver at
        // all.
        final ComponentName componentName = new ComponentName(context.getApplicationContext(), GCMHeartbeatFixer.class);
        final int disableEnableFlag = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        try {
            // DONT_KILL_APP -> the app keeps running while the component state changes
            context.getPackageManager().setComponentEnabledSetting(componentName, disableEnableFlag, PackageManager.DONT_KILL_APP);
            Log.d(TAG, decodeString(48, 31, 126) + (enabled ? decodeString(14, 51, 222) : decodeString(ENCODED_DATA[150], 50, 65)));
        } catch (IllegalArgumentException e) {
            // An unknown component makes the system throw; it is logged and the caller carries on.
            Log.d(TAG, decodeString(48, 25, 58), e);
        }
    }

    private static void schedulePing(final Context context, final int interval) {
        // With ELAPSED_REALTIME the alarm counts time spent asleep but does not wake the device;
        // it fires at the next wake after the due time.
        final long triggerAtTime = SystemClock.elapsedRealtime() + interval;
        final Intent intent = createPingIntent(context, interval);

        final AlarmManager alarm = (AlarmManager) context.getSystemService(decodeString(18, 53, 100));
        // inexact alarm, OS decides when to trigger it
        alarm.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Logs seconds; for example 180000 ms gives 180.
        Log.d(TAG, decodeString(35, 38, 26) + interval / 1000 + decodeString(0, 48, 96));
    }

    public static void cancelScheduledPing(final Context context) {
        final Intent intent = new Intent(context, GCMHeartbeatFixer.class);

        final AlarmManager alarm = (AlarmManager) context.getSystemService(decodeString(18, 53, 100));
        alarm.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Log.d(TAG, decodeString(35, 45, 138));
    }

    // 3 or 10 min wait interval based on network type
    public static int getPingIntervalInMilliseconds(final NetworkStateIndicator networkStateIndicator) {
        int intervalInMillis = 0;

        if (networkStateIndicator != null && networkStateIndicator.isOnline()) {
            intervalInMillis = 60 * 1000 * (networkStateIndicator.isWifi() ? 3 : 10);
        }

        return intervalInMillis;
    }

    private static Intent createPingIntent(final Context context, final int interval) {
        final Intent intent = new Intent(context, GCMHeartbeatFixer.class);
        intent.putExtra(PING_INTERVAL_EXTRA, interval);

        return intent;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Sends two broadcasts whose actions are built by decodeString.
        context.sendBroadcast(new Intent(decodeString(16, 12, 216)));
        context.sendBroadcast(new Intent(decodeString(16, 10, 328)));

        // (re)schedule ping
        final int interval = intent.getIntExtra(PING_INTERVAL_EXTRA, 0);
        if (interval > 0) {
            schedulePing(context, interval);
        }
    }

    // Rebuilds an obfuscated string from ENCODED_DATA
    private static String decodeString(final int salt1, final int salt2, final int salt3) {
        // Builds 58-salt2 bytes. The first byte is 115-salt1, and each following byte adds the
        // table entry at the next index (from 332-salt3 on) plus 1.
        int b = 115 - salt1;
        final byte[] data = new byte[58 - salt2];
        int index = 332 - salt3;
        int a = 0;

        while (true) {
            data[a] = (byte) b;
            if (++a == data.length) {
                return new String(data, 0).intern();
            }
            b = b + ENCODED_DATA[index++] + 1;
        }
    }

}
