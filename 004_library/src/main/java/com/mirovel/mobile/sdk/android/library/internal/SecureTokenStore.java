package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Stores per-profile tokens encrypted with a password-derived key.
 */
@ufb36
public final class SecureTokenStore {

  private final u208 storage;

  private final u27e cipher;

  public SecureTokenStore(final u208 storage,
      final u27e cipher) {
    this.storage = storage;
    this.cipher = cipher;
  }

  public final boolean hasToken(final UserProfile userProfile) {
    return storage.ˎ(userProfile);
  }

  public final void removeToken(final UserProfile userProfile) {
    storage.ˋ(userProfile);
  }

  /**
   * Result arrives through the handler callbacks, not a return value.
   */
  public final void readToken(final UserProfile userProfile,
      final char[] password,
      final u1540 retrieveTokenHandler) {
    final SecretKey secretKey = storage.ˊ(userProfile);
    cipher.ˊ(secretKey, password, new u27f() {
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
      final u1d55 storeTokenHandler) {
    cipher.ˊ(token, password, new u29f() {
      @Override
      public void encryptionSuccess(byte[] ciphertext) {
        // The password array is cleared only after the ciphertext is stored; on encryption error
        // it is left untouched.
        storage.ˊ(userProfile, ciphertext);
        u268.ˊ(password);
        storeTokenHandler.storageSuccess();
      }

      @Override
      public void encryptionError() {
        storeTokenHandler.storageError();
      }
    });
  }

}
