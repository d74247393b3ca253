/*
 * Derives a symmetric key from a password with PBKDF2-HMAC-SHA1 and tags the raw bytes with the
 * requested algorithm name.
 */
package com.mirovel.mobile.sdk.android.library.internal.security;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordBasedKeyGenerator {

  private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";

  public static SecretKeySpec createKeyFor(final char[] password, final byte[] salt, final int iterations, final String algorithm, final int keySize)
          throws GeneralSecurityException {
    // keySize is in bits, as PBEKeySpec expects, so 256 yields 32 key bytes. The algorithm
    // argument only labels the SecretKeySpec and plays no part in the derivation.
    final PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterations, keySize);
    final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);

    final byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();

    return new SecretKeySpec(keyBytes, algorithm);
  }
}
