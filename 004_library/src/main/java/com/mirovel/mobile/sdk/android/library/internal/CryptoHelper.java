/*
 * Wraps CipherUtils to encrypt and decrypt with a key derived from a password and the Android
 * context, and reports the outcome through a callback instead of a return value. Both methods call
 * their callback before returning, and both turn a GeneralSecurityException into the error
 * callback.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

public final class CryptoHelper {

    private final CipherUtils  utils;
    private final Context           context;

    public CryptoHelper(final Context context) {
        this.context = context;
        this.utils = new CipherUtils();
    }

    public final void encrypt(final String value, final char[] password, final EncryptionCallback callback) {
        String secretKey;
        try {
            secretKey = CipherUtils.deriveKey(password, context);
            // The input string is read as hex, and the decoded bytes are what gets encrypted.
            final byte[] encryptedValue = CipherUtils.fromHex(value);
            callback.encryptionSuccess(CipherUtils.encrypt(secretKey, encryptedValue));
        } catch (GeneralSecurityException e) {
            // The exception itself is dropped here, whereas decrypt passes it on.
            callback.encryptionError();
        }
    }

    public final void decrypt(final SecretKey secretKey, final char[] password, final DecryptionCallback callback) {
        try {
            final String passwordBasedKey = CipherUtils.deriveKey(password, context);
            // The encoded bytes of the given key are the ciphertext; they are decrypted with the
            // password-derived key and handed back as hex.
            final byte[] key = CipherUtils.decrypt(passwordBasedKey, secretKey.getEncoded());
            callback.decryptionSuccess(CipherUtils.toHex(key));
        } catch (GeneralSecurityException e) {
            callback.decryptionError(e);
        }
    }
}
