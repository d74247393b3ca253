/*
 * Returns the device's Settings.Secure ANDROID_ID and caches it in a static field shared by all
 * callers.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceUniqueIdGenerator {

    private static String UDID;

    public static String getDeviceUniqueIdentifier(Context context) {
        // A null or empty cached value triggers a new lookup, so the context is used only until a
        // non-empty id has been cached.
        if (UDID == null || UDID.isEmpty()) {
            UDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return UDID;
    }
}
