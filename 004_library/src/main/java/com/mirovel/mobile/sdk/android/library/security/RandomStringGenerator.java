package com.mirovel.mobile.sdk.android.library.security;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomStringGenerator {
  private SecureRandom random = new SecureRandom();

  public String nextString(int stringLength) {
    // 130 random bits, rendered in the radix given by the argument
    return new BigInteger(130, random).toString(stringLength);
  }
}
