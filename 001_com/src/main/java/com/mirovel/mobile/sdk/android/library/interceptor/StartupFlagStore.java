/*
 * Keeps one boolean flag in a PreferencesStore; both the store name and the key are rebuilt by
 * decode from the static byte table. ErrorResponseInterceptor reads the flag on every call and
 * sets it when it sees the matching error.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import android.content.Context;

import unnamed.PreferencesStore;

public final class StartupFlagStore {

    private static final byte[] encodedKeys = {69, 111, -126, -69, 1, 9, -2, -2, -5, 5, 25, -17, -24, 13, -3, 14, -3, 31, -41, 11, -15, -7, 9, -4,
            11, -6, 1, 41, -41, 13, -1, -10, 7, 1, 1, 9, -2, -2, -5, 5, 25, -17, -24, 13, -3, 14, -3, 31, -41, 11, -15, -7, 9, -4, 11, -6, 1};
    private PreferencesStore store;

    public StartupFlagStore(final Context context) {
        store = new unnamed.PreferencesStore(context, decode((byte) (encodedKeys[4] - 1), (byte) (encodedKeys[4] - 1), (byte) encodedKeys[4]).intern());
    }

    public final boolean isFlagSet() {
        return store.getBoolean(decode((byte) encodedKeys[4], (byte) (encodedKeys[4] - 1), (byte) (encodedKeys[4] - 1)).intern());
    }

    public final void setFlag() {
        // Writes only when the flag is not yet true, so repeated calls skip the write. Nothing
        // here clears it.
        if (!store.getBoolean(decode((byte) encodedKeys[4], (byte) (encodedKeys[4] - 1), (byte) (encodedKeys[4] - 1)).intern())) {
            store.putBoolean2(decode((byte) encodedKeys[4], (byte) (encodedKeys[4] - 1), (byte) (encodedKeys[4] - 1)).intern(), true);
        }
    }

    // Decodes a string stored in the byte table.
    private static String decode(int keyOffset, int dataOffset, byte length) {
        // With encodedKeys[4] equal to 1, the constructor passes (0, 0, 1), giving 31 − 7 = 24
        // bytes that subtract entries from index 34 on. The flag key uses (1, 0, 0), giving 31
        // bytes that subtract entries from index 4 on. Both start from the value 111.
        byte[] strBytes = new byte[31 - length * 7];
        for (int i = 0, k = 33 - keyOffset * 30, b = 111 + 3 * dataOffset; ; i++) {
            k++;
            strBytes[i] = (byte) b;
            if (i == strBytes.length - 1) {
                return new String(strBytes, 0);
            }
            b -= encodedKeys[k];
        }
    }

}
