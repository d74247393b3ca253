/*
 * Persists OAuth client credentials and a profile secret in a SharedPreferencesStorage, each under
 * a key that decodeString builds at run time from ENCODED_DATA. Each getter must pass exactly the
 * same three arguments as its setter, or it reads a different key.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

public final class ClientRepository {

    private final SharedPreferencesStorage store;

    public ClientRepository(final SharedPreferencesStorage store) {
        this.store = store;
    }

    public OAuthClientCredentials getClientCredentials() {
        // intern() returns the canonical String for the key, so repeated calls share one instance.
        return store.loadFromStorage(decodeString((byte)-ENCODED_DATA[6], (byte)ENCODED_DATA[5], (byte)-ENCODED_DATA[6]).intern(), OAuthClientCredentials.class);
    }

    /**
     * The secret is stored as text and decoded here with the URL-safe, no-wrap Base64 alphabet, so
     * the value given to setSecret must be in that form.
     */
    public byte[] getDecodedSecret() {
        final String base64encodedSecret = store.loadStringFromStorage(decodeString((byte)ENCODED_DATA[5], (byte)-ENCODED_DATA[6], (byte)ENCODED_DATA[5]).intern());
        return Base64.decode(base64encodedSecret, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public void setSecret(final ProfileSecret profileSecret) {
        store.addStringToStorage(decodeString((byte)ENCODED_DATA[5], (byte)-ENCODED_DATA[6], (byte)ENCODED_DATA[5]).intern(), profileSecret.getValue());
    }

    public void setClientCredentials(final OAuthClientCredentials clientCredentials) {
        store.addToStorage(decodeString((byte)-ENCODED_DATA[6], (byte)ENCODED_DATA[5], (byte)-ENCODED_DATA[6]).intern(), clientCredentials);
    }

    /**
     * The key's length is 17 minus twice lengthSeed; for lengthSeed 1 that is 15 bytes. The first
     * byte is 115 minus valueSeed shifted left by four, and each later byte adds data[dataIndex]
     * minus 3, reading from offsetSeed*14+4.
     */
    private static String decodeString(short lengthSeed, short offsetSeed, int valueSeed) {
        byte[] decoded = new byte[(17-(lengthSeed*2))];
        int dataIndex = (offsetSeed*14)+4;
        int value = 115-(valueSeed << 4);
        int index = -1;
        byte[] data = ENCODED_DATA;

        while(true) {
            decoded[++index] = ((byte)value);

            if (index == ((decoded.length) - 1)) {
                break;
            }

            value = (value +(data[dataIndex])-3);
            dataIndex++;
        }

        // This constructor uses each byte as the low eight bits of a char with a high byte of 0,
        // so no charset is involved.
        return new String(decoded, 0);
    }

    private static final byte[] ENCODED_DATA = {  11, -88, -101, 12, 12, 0, -1, 12,  9
, -18, 15, -3, 23,  -23, 20, -12, 11, 12, -11, 16, 7,  -14
, 16, -16, 20, 8, -16, 13, 0, -3, -1, 15, -3, 23
};
}
