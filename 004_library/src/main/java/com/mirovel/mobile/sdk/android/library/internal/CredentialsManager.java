/*
 * Persists OAuth client credentials (client id, client secret and a flag saying the secret is
 * encrypted) in SharedPreferencesStorage under three keys that decode rebuilds on each call. It
 * also keeps the last loaded or saved credentials in an in-memory cache. Saving and reading pass
 * flagged secrets through ClientSecretCryptoUtility by reflection, so storage holds the decrypted
 * form. Checked exceptions from those reflective calls escape unchecked through sneakyThrow.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

import javax.inject.Inject;
import android.util.Log;

public class CredentialsManager {
    private final SharedPreferencesStorage storage;

    /**
     * Cache that loadCredentials, getCredentials and saveCredentials set and clearCredentials
     * nulls; it holds the secret in its stored form.
     */
    private OAuthClientCredentials credentials;
    private static String TAG = CredentialsManager.class.getSimpleName();
    /**
     * Delta table from which decode derives the three storage key names. Load, save and clear must
     * pass identical arguments so that they address the same keys.
     */
    private static final byte[] ENCODED = {13, -44, -21, 8, 0, -8, 3, 3, 6, -4, -37, 42, -2, -3, 10, 7, -48, 48, -12, 0, 2, 10, 7, -10, -7, 12, 8, -47, 42, -2, -3, 10, 7, -32, 19, -1, 16, -12, 16, -46, 42, -10, 16, 8, -8, 5, -14, 0, 0, -8, 3, 3, 6, -4, -37, 42, -2, -3, 10, 7, -48, 48, -12, 0, 2, 10, 7, -10, -7, 12, 8, -47, 42, -2, -3, 10, 7, -32, 19, -1, 16, -12, 16, 0, -8, 3, 3, 6, -4, -37, 42, -2, -3, 10, 7, -48, 48, -12, 0, 2, 10, 7, -10, -7, 12, 8, -47, 42, -2, -3, 10, 7, -42, 28};

    @Inject
    public CredentialsManager(SharedPreferencesStorage storage) {
        this.storage = storage;
    }

    /**
     * Returns true whenever the cache is set, even if storage has changed since. Otherwise it
     * loads from storage, which also fills the cache.
     */
    public final boolean hasCredentials() {
        if (credentials != null || loadCredentials() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always reloads from storage; a secret flagged as encrypted is stored plain and returned
     * encrypted again in a new object, while the cached copy stays plain.
     */
    public final OAuthClientCredentials getCredentials() {
        try {
            credentials = loadCredentials();

            if (credentials == null) {
                return null;
            }

            if (credentials.isClientSecretEncrypted()) {
                String identifier = credentials.getClientId();
                String encryptedValue = credentials.getClientSecret();
                String pin;
                try {
                    pin = (String) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.ClientSecretCryptoUtility")
                            .getMethod("encrypt", String.class).invoke(null, new Object[]{encryptedValue});
                } catch (Throwable e) {
                    // Reflective invoke wraps a thrown exception in InvocationTargetException;
                    // rethrowing its cause surfaces the callee's own error.
                    throw e.getCause();
                }

                return new OAuthClientCredentials(identifier, pin, credentials.isClientSecretEncrypted());
            }

            return credentials;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns null when either the id or the secret is missing or empty, and leaves any previously
     * cached value in place. The encrypted flag defaults to false when it is absent.
     */
    public final OAuthClientCredentials loadCredentials() {
        final String identifier = storage.loadStringFromStorage(decode((byte) 79, ENCODED[4], ENCODED[4]).intern());
        final String value = storage.loadStringFromStorage(decode((byte) -ENCODED[1], (byte) -ENCODED[9], ENCODED[4]).intern());
        final boolean isEncrypted = storage.loadBooleanFromStorage(decode(ENCODED[4], ENCODED[0], ENCODED[4]).intern(), false);

        if ((identifier == null || identifier.isEmpty()) || (value == null || value.isEmpty())) {
            return null;
        } else {
            credentials = new OAuthClientCredentials(identifier, value, isEncrypted);

            return credentials;
        }
    }

    /**
     * A flagged value arrives encrypted and is decrypted by reflection before saving; the cache
     * keeps the stored, plain form.
     */
    public final void saveCredentials(OAuthClientCredentials credentialsInput) {
        try {
            String value;

            if (credentialsInput.isClientSecretEncrypted()) {
                String pin = credentialsInput.getClientSecret();

                try {
                    value = (String) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.ClientSecretCryptoUtility")
                            .getMethod("decrypt", String.class).invoke(null, new Object[]{pin});
                } catch (Throwable e) {
                    throw e.getCause();
                }
            } else {
                value = credentialsInput.getClientSecret();
            }

            // Writes the keys in the same order loadCredentials reads them: client id, then
            // secret, then the encrypted flag.
            storage.addStringToStorage(decode((byte) 79, ENCODED[4], ENCODED[4]).intern(), credentialsInput.getClientId());
            storage.addStringToStorage(decode((byte) -ENCODED[1], (byte) -ENCODED[9], ENCODED[4]).intern(), value);
            storage.addBooleanToStorage(decode(ENCODED[4], ENCODED[0], ENCODED[4]).intern(), credentialsInput.isClientSecretEncrypted());

            credentials = new OAuthClientCredentials(credentialsInput.getClientId(), value, credentialsInput.isClientSecretEncrypted());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Logs removal failures rather than throwing them. The cache is nulled in every case, so
     * hasCredentials falls back to storage.
     */
    public final void clearCredentials() {
        try {
            storage.removeFromStorage(decode((byte) 79, ENCODED[4], ENCODED[4]).intern());
            storage.removeFromStorage(decode((byte) -ENCODED[1], (byte) -ENCODED[9], ENCODED[4]).intern());
            storage.removeFromStorage(decode(ENCODED[4], ENCODED[0], ENCODED[4]).intern());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            credentials = null;
        }
    }

    /**
     * Produces s + 32 bytes starting from 4*i + 111. Each next byte adds data[index] - 1, with
     * index starting at b + 4. Callers intern the result.
     */
    private static String decode(byte b, short s, int i) {
        int length = s;
        int index = b;
        int position = 0;
        length += 32;
        int current = 4 * i;
        current += 111;
        index += 4;
        byte[] data = ENCODED;
        byte[] result = new byte[length];
        length--;
        while (true) {
            result[position] = (byte) current;
            if (position == length) {
                return new String(result, 0);
            }
            position++;
            byte delta = data[index];
            index++;
            current = current + delta - 1;
        }
    }

    /**
     * Casting to the unchecked type parameter lets any Throwable, checked or not, be thrown
     * without a throws clause. The RuntimeException return type only lets callers write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
