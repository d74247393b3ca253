/*
 * Builds random strings by drawing each character independently from a fixed table through the
 * shared SecureRandomProvider.
 */
package com.mirovel.mobile.sdk.android.library.internal.security;

public final class RandomStringGenerator {

  private static final char[] VALID_CHARACTERS = "0123456879ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

  public String next(final int size) {
    // 36 limits the choice to the first 36 table characters, which are the ten digits and the
    // uppercase letters.
    return next(size, 36);
  }

  public String next(final int size, final int numberOfValidChars) {
    final char[] stringBuffer = new char[size];

    for (int i = 0; i < size; ++i) {
      stringBuffer[i] = VALID_CHARACTERS[SecureRandomProvider.getInstance().nextInt(numberOfValidChars)];
    }

    return new String(stringBuffer);
  }
}
