/*
 * Derives the AES key used for payload encryption from a password and a salt string, passing fixed
 * parameters to PasswordBasedKeyGenerator.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.payloadencryption;

import com.mirovel.mobile.sdk.android.library.internal.security.PasswordBasedKeyGenerator;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public class PayloadEncryptionKeyFactory {

  private static final String KEY_ALGORITHM = "AES";
  private static final int KEY_SIZE = 128;
  private static final int KEY_GENERATOR_ITERATIONS = 100;


  public SecretKeySpec createKeyFor(char[] password, String salt) throws GeneralSecurityException {
    // The salt string becomes bytes in the platform default charset, and the key is built as
    // 128-bit AES with 100 iterations.
    return PasswordBasedKeyGenerator.createKeyFor(password, salt.getBytes(), KEY_GENERATOR_ITERATIONS, KEY_ALGORITHM, KEY_SIZE);
  }
}
