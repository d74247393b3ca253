package com.mirovel.mobile.sdk.android.library.internal;

public final class StatusPayload extends u2c0 {
  /**
   * The three factories differ only in which value they assign.
   */
  public static StatusPayload createFirst() {
    final StatusPayload payload = new StatusPayload();
    payload.ˊ = u1422.ˋ;
    return payload;
  }

  public static StatusPayload createSecond() {
    final StatusPayload payload = new StatusPayload();
    payload.ˊ = u1422.ˎ;
    return payload;
  }

  public static StatusPayload createThird() {
    final StatusPayload payload = new StatusPayload();
    payload.ˊ = u1422.ˏ;
    return payload;
  }
}
