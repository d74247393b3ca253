package com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.TokenCryptoUtility;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Encrypts the refresh token with a secret derived from the user's PIN and the context, so
 * decrypting needs the same PIN. The token is hex text both in and out.
 */
public class PinTokenCryptor {

  private final Context context;
  private final TokenCryptoUtility tokenCryptoUtility;

  public PinTokenCryptor(final Context context) {
    this.context = context;
    tokenCryptoUtility = new TokenCryptoUtility();
  }

  public void encrypt(final String refreshToken, final char[] pinPassword, final RefreshTokenEncryptionHandler encryptionHandler) {
    try {
      String hashedEncryptionSecret = TokenCryptoUtility.getEncryptionSecret(pinPassword, context);
      byte[] encrypted = tokenCryptoUtility.encrypt(hashedEncryptionSecret, TokenCryptoUtility.parseHexBinary(refreshToken));
      encryptionHandler.encryptionSuccess(encrypted);
    }
    catch (GeneralSecurityException e) {
      encryptionHandler.encryptionError();
    }
  }

  /**
   * Any failure while deriving the secret or decrypting goes to decryptionError together with its
   * exception.
   */
  public void decrypt(final SecretKey encryptedRefreshToken, final char[] pinPassword, final RefreshTokenDecryptionHandler decryptionHandler) {
    try {
      String hashedDecryptionPassword = TokenCryptoUtility.getEncryptionSecret(pinPassword, context);
      byte[] decryptedRefreshToken = tokenCryptoUtility.decrypt(hashedDecryptionPassword, encryptedRefreshToken.getEncoded());
      decryptionHandler.decryptionSuccess(TokenCryptoUtility.printHexBinary(decryptedRefreshToken));
    }
    catch (GeneralSecurityException e) {
      decryptionHandler.decryptionError(e);
    }
  }
}
