/*
 * Receives the ciphertext bytes from CryptoHelper.encrypt, or a bare error signal without the
 * cause.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public interface EncryptionCallback {
    void encryptionSuccess(byte[] encryptedValue);

    void encryptionError();
}
