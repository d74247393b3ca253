package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection as the heartbeat receivers need it: online or not, and over Wi-Fi or
 * not.
 */
public final class NetworkStateIndicator {
    private final NetworkInfo activeNetwork;

    public NetworkStateIndicator(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A snapshot taken once at construction; later network changes are not seen. A missing
        // ConnectivityManager reads as offline.
        this.activeNetwork = manager == null ? null : manager.getActiveNetworkInfo();
    }

    public boolean isOnline() {
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isWifi() {
        // Checking isOnline first means activeNetwork is non-null before getType is called.
        return isOnline() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
