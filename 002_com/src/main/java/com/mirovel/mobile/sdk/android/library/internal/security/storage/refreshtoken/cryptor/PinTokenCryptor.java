/*
 * Encrypts and decrypts a refresh token with a secret that CipherUtils.deriveKey derives from the
 * user's PIN and the context, and reports synchronously to the same handlers as the fingerprint
 * path.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

public class PinTokenCryptor {

  private final Context context;
  private final CipherUtils tokenCryptoUtility;

  public PinTokenCryptor(final Context context) {
    this.context = context;
    tokenCryptoUtility = new CipherUtils();
  }

  /**
   * Any GeneralSecurityException from key derivation or encryption ends in encryptionError, which
   * carries no detail.
   */
  public void encrypt(final String refreshToken, final char[] pinPassword, final RefreshTokenEncryptionHandler encryptionHandler) {
    try {
      String hashedEncryptionSecret = CipherUtils.deriveKey(pinPassword, context);
      byte[] encrypted = CipherUtils.encrypt(hashedEncryptionSecret, CipherUtils.fromHex(refreshToken));
      encryptionHandler.encryptionSuccess(encrypted);
    }
    catch (GeneralSecurityException e) {
      encryptionHandler.encryptionError();
    }
  }

  /**
   * The ciphertext is read from the argument's getEncoded bytes. Failures in derivation or in
   * CipherUtils.decrypt reach decryptionError with the original exception.
   */
  public void decrypt(final SecretKey encryptedRefreshToken, final char[] pinPassword, final RefreshTokenDecryptionHandler decryptionHandler) {
    try {
      String hashedDecryptionPassword = CipherUtils.deriveKey(pinPassword, context);
      byte[] decryptedRefreshToken = CipherUtils.decrypt(hashedDecryptionPassword, encryptedRefreshToken.getEncoded());
      decryptionHandler.decryptionSuccess(CipherUtils.toHex(decryptedRefreshToken));
    }
    catch (GeneralSecurityException e) {
      decryptionHandler.decryptionError(e);
    }
  }
}
