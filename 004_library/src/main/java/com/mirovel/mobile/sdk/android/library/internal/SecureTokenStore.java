/*
 * Keeps per-profile tokens encrypted: SecretKeyStore holds the stored material for each
 * UserProfile and CryptoHelper does the password-based cipher work. Results reach the caller
 * through callbacks rather than return values.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import javax.inject.Singleton;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

@Singleton
public final class SecureTokenStore {

  private final SecretKeyStore storage;

  private final CryptoHelper cipher;

  public SecureTokenStore(final SecretKeyStore storage,
      final CryptoHelper cipher) {
    this.storage = storage;
    this.cipher = cipher;
  }

  public final boolean hasToken(final UserProfile userProfile) {
    return storage.hasKey(userProfile);
  }

  public final void removeToken(final UserProfile userProfile) {
    storage.deleteKey(userProfile);
  }

  public final void readToken(final UserProfile userProfile,
      final char[] password,
      final DataReadCallback retrieveTokenHandler) {
    // The stored key is fetched first and passed with the password to decrypt; success and
    // GeneralSecurityException map one to one onto the caller's handler.
    final SecretKey secretKey = storage.getKey(userProfile);
    cipher.decrypt(secretKey, password, new DecryptionCallback() {
      @Override
      public void decryptionSuccess(String plaintext) {
        retrieveTokenHandler.readSuccess(plaintext);
      }

      @Override
      public void decryptionError(GeneralSecurityException exception) {
        retrieveTokenHandler.readException(exception);
      }
    });
  }

  public final void storeToken(final UserProfile userProfile,
      final String token,
      final char[] password,
      final StorageCallback storeTokenHandler) {
    cipher.encrypt(token, password, new EncryptionCallback() {
      @Override
      public void encryptionSuccess(byte[] ciphertext) {
        // The ciphertext is saved and the password is wiped through CipherUtils before
        // storageSuccess, so success is reported only after saveKey returns. On encryptionError,
        // nothing is saved or wiped.
        storage.saveKey(userProfile, ciphertext);
        CipherUtils.wipe(password);
        storeTokenHandler.storageSuccess();
      }

      @Override
      public void encryptionError() {
        storeTokenHandler.storageError();
      }
    });
  }

}
