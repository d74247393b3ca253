package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;

/**
 * The secret-store module: the per-profile key stores that protect the refresh token stored under
 * the PIN and the one stored for the fingerprint.
 */
public final class SecretStoreModule {

    /**
     * Both stores share the profile storage and differ only in this name. Renaming either one
     * changes which stored entry it reaches.
     */
    static SecretKeyStore ˊ(final Context context, final ProfileStorageFactory storage) {
        return new SecretKeyStore(context, "refreshToken", storage);
    }

    static SecretKeyStore ˋ(final Context context, final ProfileStorageFactory storage) {
        return new SecretKeyStore(context, "fingerprintRefreshToken", storage);
    }
}
