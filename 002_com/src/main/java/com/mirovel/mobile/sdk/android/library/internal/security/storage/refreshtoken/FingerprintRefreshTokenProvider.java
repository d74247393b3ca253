/*
 * Keeps a refresh token behind fingerprint authentication. storeRefreshToken has
 * FingerprintTokenCryptor encrypt the token, then saves the ciphertext bytes through
 * RefreshTokenStore under the name "fingerprintRefreshToken". getRefreshToken loads those bytes
 * and passes them to the cryptor to decrypt. Results come back through handler callbacks rather
 * than return values. The cryptor is only built on API 23 or later; isFingerprintSupportedOnDevice
 * returns false below API 23, which is exactly the case where the cryptor is left null.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.mirovel.mobile.sdk.android.library.internal.handlers.RetrieveTokenHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.StoreTokenHandler;
import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor.FingerprintTokenCryptor;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor.RefreshTokenDecryptionHandler;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor.RefreshTokenEncryptionHandler;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.inject.Singleton;

@Singleton
@TargetApi(23)
public class FingerprintRefreshTokenProvider {

  private static final String TOKEN_TYPE = "fingerprintRefreshToken";
  private final RefreshTokenStore secretStore;
  private FingerprintTokenCryptor cryptor;

  public boolean isFingerprintSupportedOnDevice(Context context) {
    // Fingerprint is never offered on rooted devices
    if (SecurityControls.getInstance().isDeviceRooted()) {
      return false;
    }
    // The version is checked before the service lookups because FingerprintManager and
    // getSystemService(Class) both need API 23.
    if (Build.VERSION.SDK_INT < 23) {
      return false;
    }
    FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
    // The null checks come first so that && stops before any method call on a missing service. All
    // three conditions must hold: a secure lock screen, fingerprint hardware, and at least one
    // enrolled fingerprint.
    return keyguardManager != null && fingerprintManager != null && keyguardManager.isKeyguardSecure() && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
  }

  public FingerprintRefreshTokenProvider(Context context) {
    this.secretStore = new RefreshTokenStore(context, TOKEN_TYPE);
    if (Build.VERSION.SDK_INT >= 23) {
      this.cryptor = new FingerprintTokenCryptor((FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE));
    }
  }

  /**
   * Package-private constructor that takes a ready store and cryptor, skipping the API check and
   * the Context lookups.
   */
  FingerprintRefreshTokenProvider(RefreshTokenStore refreshTokenStore, FingerprintTokenCryptor tokenCryptor) {
    this.secretStore = refreshTokenStore;
    this.cryptor = tokenCryptor;
  }

  public boolean hasRefreshTokenInKeyStore() {
    return secretStore.existsInKeyStore();
  }

  public void removeRefreshTokenFromKeyStore() {
    secretStore.deleteFromKeyStore();
  }

  public void getRefreshToken(final RetrieveTokenHandler retrieveTokenHandler) {
    // The stored ciphertext comes back wrapped as a SecretKey. When nothing is stored, or the
    // keystore cannot be read, this is null and is passed to the cryptor as is.
    final SecretKey encryptedRefreshToken = secretStore.loadFromKeyStore();
    cryptor.decrypt(encryptedRefreshToken, new RefreshTokenDecryptionHandler() {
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

  public void storeRefreshToken(final String refreshToken, final StoreTokenHandler storeTokenHandler) {
    cryptor.encrypt(refreshToken, new RefreshTokenEncryptionHandler() {
      @Override
      public void encryptionSuccess(byte[] encryptedToken) {
        // The ciphertext is saved before success is reported, so the handler hears of success only
        // after the store call returns.
        secretStore.storeInKeyStore(encryptedToken);
        storeTokenHandler.storageSuccess();
      }

      @Override
      public void encryptionError() {
        // Nothing is written on failure, so any token stored earlier is left in place.
        storeTokenHandler.storageError();
      }
    });
  }

  public void stopListeningForFingerprint() {
    cryptor.stopListeningForFingerprint();
  }

}
