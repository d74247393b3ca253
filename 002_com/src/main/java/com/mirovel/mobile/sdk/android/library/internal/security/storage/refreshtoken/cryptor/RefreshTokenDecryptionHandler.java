/*
 * Receives a decrypt outcome: the token string, or an exception, which may come several times on
 * the fingerprint path.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor;

import java.security.GeneralSecurityException;

public interface RefreshTokenDecryptionHandler {

  void decryptionSuccess(String decryptedRefreshToken);

  void decryptionError(GeneralSecurityException exception);
}
