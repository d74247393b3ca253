/*
 * Follows the same store-and-load flow as the fingerprint provider. The difference is that
 * PinTokenCryptor encrypts and decrypts with a password the caller supplies. The token is kept
 * under the name "refreshToken", separate from the fingerprint entry, so both can exist at once.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken;

import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.handlers.RetrieveTokenHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.StoreTokenHandler;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor.PinTokenCryptor;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor.RefreshTokenDecryptionHandler;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor.RefreshTokenEncryptionHandler;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.inject.Singleton;

@Singleton
public class PinRefreshTokenProvider {

  private static final String TOKEN_TYPE = "refreshToken";
  private final RefreshTokenStore secretStore;
  private final PinTokenCryptor cryptor;

  public PinRefreshTokenProvider(Context context) {
    // Default wiring that builds its own store and cryptor from the Context; the second
    // constructor accepts both collaborators directly.
    this(new RefreshTokenStore(context, TOKEN_TYPE), new PinTokenCryptor(context));
  }

  public PinRefreshTokenProvider(RefreshTokenStore refreshTokenStore, PinTokenCryptor tokenCryptor) {
    this.secretStore = refreshTokenStore;
    this.cryptor = tokenCryptor;
  }

  public boolean hasRefreshTokenInKeyStore() {
    return secretStore.existsInKeyStore();
  }

  public void removeRefreshTokenFromKeyStore() {
    secretStore.deleteFromKeyStore();
  }

  /**
   * The password array goes to the cryptor and is not passed to CipherUtils.wipe here, unlike in
   * storeRefreshToken.
   */
  public void getRefreshToken(final char[] password, final RetrieveTokenHandler retrieveTokenHandler) {
    final SecretKey encryptedRefreshToken = secretStore.loadFromKeyStore();
    cryptor.decrypt(encryptedRefreshToken, password, new RefreshTokenDecryptionHandler() {
      @Override
      public void decryptionSuccess(String decryptedToken) {
        retrieveTokenHandler.readSuccess(decryptedToken);
      }

      @Override
      public void decryptionError(GeneralSecurityException exception) {
        retrieveTokenHandler.readException(exception);
      }
    });
  }

  public void storeRefreshToken(final String refreshToken, final char[] encryptionPassword, final StoreTokenHandler storeTokenHandler) {
    cryptor.encrypt(refreshToken, encryptionPassword, new RefreshTokenEncryptionHandler() {
      @Override
      public void encryptionSuccess(byte[] encryptedToken) {
        secretStore.storeInKeyStore(encryptedToken);
        // CipherUtils.wipe is called on the password only on the success path, after the
        // ciphertext is saved. On encryptionError the array is left exactly as the caller passed
        // it.
        CipherUtils.wipe(encryptionPassword);
        storeTokenHandler.storageSuccess();
      }

      @Override
      public void encryptionError() {
        storeTokenHandler.storageError();
      }
    });
  }
}
