/*
 * Translates authentication-request outcomes into calls on a wrapped error resource handler.
 * Success does nothing. Several error kinds collapse onto resourceCallErrorAuthenticationFailed,
 * and the others map one-to-one onto a handler method. An invalid grant instead throws an
 * UnsupportedOperationException whose message is built by decode from the ENCODED table. The
 * not-authenticated case relies on the handler's retry flag, so how it behaves depends on earlier
 * calls.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelClientAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;

public class ClientAuthenticationHandlerBase<T extends MirovelErrorResourceHandler> implements MirovelClientAuthenticationHandler {
  /**
   * Receives every error report; supplied once at construction and never replaced.
   */
  private final T resourceHandler;

  // Encoded string data, read by decode(short, short, byte).
  private static final byte[] ENCODED = {35, 73, -84, -100, -33, -5, 84, -80, 1, -4, 0, 10, 7, -10, 7, 69, -73, -5, 78, -84,
      12, -1, -10, 83, -70, -6, -3, -8};

  public ClientAuthenticationHandlerBase(T resourceHandler) {
    this.resourceHandler = resourceHandler;
  }

  @Override
  public void requestSuccess() {
    // do nothing
  }

  @Override
  public void requestError() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void requestErrorInvalidGrant() {
    // The same byte is passed as all three decode arguments, and decode derives the message
    // length, start value and table offset from it.
    final byte key = ENCODED[10];
    throw new UnsupportedOperationException(decode(key, key, key).intern());
  }

  @Override
  public void requestErrorInvalidRequest() {
    this.resourceHandler.resourceCallBadRequest();
  }

  @Override
  public void requestErrorInvalidGrantType() {
    this.resourceHandler.getInvalidGrantType();
  }

  @Override
  public void requestErrorUnauthorizedClient() {
    this.resourceHandler.getUnauthorizedClient();
  }

  @Override
  public void requestErrorNotAuthenticated() {
    // The first not-authenticated error only sets the retry flag. A second one, with the flag
    // still set, reports an unauthorized client. The flag is never reset here.
    if (this.resourceHandler.isRetry()) {
      this.resourceHandler.getUnauthorizedClient();
    }
    this.resourceHandler.setRetry(true);
  }

  @Override
  public void requestErrorInvalidScope() {
    this.resourceHandler.getScopeError();
  }

  @Override
  public void requestErrorInvalidApplication() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void requestErrorInvalidProfile() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  // Decodes a string from ENCODED.
  private static String decode(short lengthKey, short offsetKey, byte startKey) {
    // The output length is 3 * lengthKey + 25. The first char is 78 - 3 * startKey, and each
    // following byte is the previous one minus ENCODED[offset], reading forward from 4 - 4 *
    // offsetKey. For example, lengthKey 1 gives 28 chars and consumes 27 table entries.
    final int length = 3 * lengthKey + 25;
    int index = 0;
    int value = 78 - 3 * startKey;
    int offset = 4 - 4 * offsetKey;
    final byte[] out = new byte[length];
    final int last = length - 1;
    while (true) {
      out[index] = (byte) value;
      if (index == last) {
        // The one-argument-plus-hibyte String constructor takes each byte as a char with high byte
        // 0.
        return new String(out, 0);
      }
      index++;
      value = value - ENCODED[offset];
      offset++;
    }
  }
}
