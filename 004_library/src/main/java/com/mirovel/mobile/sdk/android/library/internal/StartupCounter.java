package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

/**
 * Counts the SDK's start-ups in the app, in plain preferences; MirovelClient counts the first
 * three.
 */
public final class StartupCounter {
    private static final String PREFERENCES = "mirovelStartups";
    private static final String COUNT = "count";

    private final SharedPreferencesStorage storage;

    public StartupCounter(final Context context) {
        storage = new SharedPreferencesStorage(context, PREFERENCES, false);
    }

    /**
     * Counts one more start-up.
     */
    public void ˊ() {
        // Nothing stored reads as 0, so the first call stores 1. The read and the write are
        // separate steps.
        storage.addIntToStorage(COUNT, ˋ() + 1);
    }

    /**
     * The start-ups counted so far.
     */
    public int ˋ() {
        // Returns 0 until the first start-up is counted.
        return storage.loadIntFromStorage(COUNT, 0);
    }
}
