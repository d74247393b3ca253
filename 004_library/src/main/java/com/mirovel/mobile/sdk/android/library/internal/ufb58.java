package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

/**
 * The third per-profile store that ProfileStorageFactory hands out, over the profile's own
 * preferences.
 */
public final class ufb58 {
    private final SharedPreferencesStorage storage;

    public ufb58(final SharedPreferencesStorage storage) {
        this.storage = storage;
    }
}
