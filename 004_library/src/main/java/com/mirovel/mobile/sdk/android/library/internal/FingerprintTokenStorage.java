package com.mirovel.mobile.sdk.android.library.internal;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Only one instance is kept per scope, so the cipher and its state are shared by every caller.
 */
@Scoped
@TargetApi(Build.VERSION_CODES.M)
public final class FingerprintTokenStorage {

    private final SecretKeyStore tokenStorage;
    /**
     * Left null below API level 23; every token method then fails on this field.
     */
    private FingerprintCipher fingerprintCipher;

    public FingerprintTokenStorage(final Context context, final SecretKeyStore tokenStorage) {
        this.tokenStorage = tokenStorage;
        // The class targets API 23, but this check keeps the fingerprint service from being
        // requested on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final byte seed = ENCODED_DATA[10];
            fingerprintCipher = new FingerprintCipher((FingerprintManager)context.getSystemService(decodeString(seed, seed, seed).intern()));
        }
    }

    /**
     * Returns false as soon as the reflective check reports unavailable; otherwise the device
     * needs a secure keyguard, fingerprint hardware and at least one enrolled fingerprint.
     */
    public static boolean isFingerprintAvailable(final Context context) {
        try {
            final Object instance;
            try {
                instance = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls")
                        .getMethod("getInstance", null).invoke(null, null);
            } catch (Throwable e) {
                // Unwraps the reflection wrapper so the caller sees the exception thrown inside
                // the invoked method.
                throw e.getCause();
            }
            final boolean unavailable;
            try {
                unavailable = (Boolean) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls")
                        .getMethod("isDeviceRooted", null).invoke(instance, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            if (unavailable) return false;

            final byte seed = ENCODED_DATA[10];
            final FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(decodeString(seed, seed, seed).intern());
            final KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);

            // Order matters: the keyguard check runs first, and the fingerprint calls run only if
            // it passes.
            return keyguardManager.isKeyguardSecure() && fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } catch (Throwable undeclared) {
            // Any failure, checked or not, leaves this method unchanged and undeclared.
            throw rethrow(undeclared);
        }
    }

    /**
     * Check whether a user has a stored token.
     *
     * @param userProfile User profile to check saved token for
     * @return <i>true</i> if encrypted token was found for the specified user profile.
     */
    public final boolean hasToken(final UserProfile userProfile) {
        return tokenStorage.hasKey(userProfile);
    }

    /**
     * Delete the stored token.
     *
     * @param userProfile UserProfile for which the stored token is deleted
     */
    public final void deleteToken(final UserProfile userProfile) {
        tokenStorage.deleteKey(userProfile);
    }

    /**
     * Start the retrieval of the token. A success or error will be returned to the callback after either a fingerprint
     * has been authenticated or an error has occured.
     *
     * @param userProfile      UserProfile for which the token needs to be retrieved.
     * @param retrieveTokenHandler To send results of the retrieval process to
     */
    public final void retrieveToken(final UserProfile userProfile, final DataReadCallback retrieveTokenHandler) {
        // The key is read before the fingerprint prompt, so a missing key reaches the cipher
        // rather than failing later.
        final SecretKey secretKey = tokenStorage.getKey(userProfile);
        // Results arrive only through the callback, after the fingerprint step, not when this
        // method returns.
        fingerprintCipher.decrypt(userProfile, secretKey, new DecryptionCallback() {
            @Override
            public void decryptionSuccess(final String decryptedToken) {
                retrieveTokenHandler.readSuccess(decryptedToken);
            }

            @Override
            public void decryptionError(final GeneralSecurityException exception) {
                retrieveTokenHandler.readException(exception);
            }
        });
    }

    /**
     * Start the encryption and persisting of the token. A success or error will be returned to the callback after either a fingerprint
     * has been authenticated or an error has occured.
     *
     * @param userProfile        UserProfile for which the token needs to be stored
     * @param token              Token to store encrypted
     * @param storeTokenHandler To send results of the store process to
     */
    public final void storeToken(final UserProfile userProfile, final String token, final StorageCallback storeTokenHandler) {
        // Nothing is saved until encryption succeeds; on error the stored token is left as it was.
        fingerprintCipher.encrypt(userProfile, token, new EncryptionCallback() {
            @Override
            public void encryptionSuccess(final byte[] encryptedData) {
                // Saved before the handler is told, so a success callback always means the data is
                // already persisted.
                tokenStorage.saveKey(userProfile, encryptedData);
                storeTokenHandler.storageSuccess();
            }

            @Override
            public void encryptionError() {
                storeTokenHandler.storageError();
            }
        });
    }

    /**
     * Clear the internal state of the FingerprintTokenStorage.
     */
    public final void clear() {
        fingerprintCipher.cancel();
    }

    /**
     * Builds a string one byte per step: each next byte is the previous byte minus a table entry
     * plus two, and the result length is twice the first argument plus eleven.
     */
    private static String decodeString(final byte lengthSeed, final short offsetSeed, final byte valueSeed) {
        int index = -1;
        int length = 2 * lengthSeed;
        length += 11;
        int value = 2 * valueSeed;
        value += 102;
        final byte[] data = ENCODED_DATA;
        int dataIndex = 3 - 2 * offsetSeed;
        final byte[] decoded = new byte[length];
        length--;
        while (true) {
            index++;
            dataIndex++;
            decoded[index] = (byte) value;
            if (index == length) {
                // Uses the deprecated high-byte constructor, so each char is the byte value taken
                // as unsigned.
                return new String(decoded, 0);
            }
            value = value - data[dataIndex] + 2;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves as is; the return type only
        // lets callers write "throw".
        throw (T) thrown;
    }

    private static final byte[] ENCODED_DATA = { 122, -116, -121, -123, -1, -3, 9, 4, -11, 4, 0, 11, -3, -4 };
}
