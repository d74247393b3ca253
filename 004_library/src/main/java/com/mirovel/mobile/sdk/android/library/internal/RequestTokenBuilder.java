package com.mirovel.mobile.sdk.android.library.internal;

import android.util.Base64;

/**
 * Builds the token sent with the client validation request.
 */
public final class RequestTokenBuilder {

  private String first;
  private String second;
  private String third;

  /**
   * First value used in token
   *
   * @return self
   */
  public final RequestTokenBuilder withFirst(final String value) {
    this.first = value;
    return this;
  }

  /**
   * Second value used in the token
   *
   * @return self
   */
  public final RequestTokenBuilder withSecond(final String value) {
    this.second = value;
    return this;
  }

  /**
   * Third value, used by {@link #buildSuffix()}
   *
   * @return self
   */
  public final RequestTokenBuilder withThird(final String value) {
    this.third = value;
    return this;
  }

  /**
   * Builds the token
   *
   * @return static prefix + Base64 of (first + static middle value + second)
   */
  public final String build() {
    // The bytes are first, then the fixed middle value, then second. A null first or second is
    // appended as the text "null".
    StringBuilder builder = new StringBuilder().append(first).append(unscramble((byte) (tempkey & 3), (byte) scrambled[0], (byte) (scrambled[0] - 5)).intern()).append(second);

    byte[] token = builder.toString().getBytes();
    // The URL-safe alphabet with no line wrapping keeps the token usable as a single header value.
    return unscramble((short) 0, (short) 1, 1).intern() + Base64.encodeToString(token, Base64.NO_WRAP | Base64.URL_SAFE);
  }

  /**
   * Builds the suffix
   *
   * @return static prefix + third value
   */
  public final String buildSuffix() {
    // If withThird was never called, this appends "null".
    return unscramble((short) 0, (short) 0, 0).intern() + third;
  }

  private static final byte[] scrambled = {(byte) 6, (byte) 25, (byte) -103, (byte) -87, (byte) 54,
    (byte) 41, (byte) 13, (byte) 17, (byte) -44, (byte) 58, (byte) 19, (byte) 40,
    (byte) 10, (byte) 36, (byte) -59};

  private static int tempkey = 93;

  // Decodes a string from the scrambled table
  private static String unscramble(final short start, final short keyindex, final int multiplier) {
    // The result is 7 - keyindex bytes long. Each step adds the table byte minus 23.
    byte[] results = new byte[7 - keyindex];
    int index = 0;
    int value = 66 - (start << 3);
    int offset = 9 - multiplier * 5;
    do {
      results[index++] = (byte) value;
      if (index == 7 - keyindex) break;
      value += scrambled[offset] - 23;
      offset++;
    } while (true);
    String descrambledString = new String(results, 0);
    return descrambledString;
  }

}
