package com.mirovel.mobile.sdk.android.library.security;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomStringGenerator {
  private SecureRandom random = new SecureRandom();

  public String nextString(int stringLength) {
    // Random base-32 digits (0-9, a-v), as many as the argument asks for
    final StringBuilder value = new StringBuilder(stringLength);
    while (value.length() < stringLength) {
      // 130 random bits give at most 26 base-32 digits, fewer when the top bits are zero, so the
      // loop keeps appending until the length is reached.
      value.append(new BigInteger(130, random).toString(32));
    }
    return value.substring(0, stringLength);
  }
}
