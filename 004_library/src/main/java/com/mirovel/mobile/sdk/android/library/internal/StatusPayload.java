/*
 * Participant messages that carry only a position. The three factories set StatusCodes VALUE_2,
 * VALUE_3 and VALUE_4, while JpakePayload always uses VALUE_1. A direct new StatusPayload() leaves
 * position at its inherited value.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public final class StatusPayload extends Participant {
  public static StatusPayload createFirst() {
    final StatusPayload payload = new StatusPayload();
    payload.position = StatusCodes.VALUE_2;
    return payload;
  }

  public static StatusPayload createSecond() {
    final StatusPayload payload = new StatusPayload();
    payload.position = StatusCodes.VALUE_3;
    return payload;
  }

  public static StatusPayload createThird() {
    final StatusPayload payload = new StatusPayload();
    payload.position = StatusCodes.VALUE_4;
    return payload;
  }
}
