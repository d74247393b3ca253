/*
 * Callback pair that reports whether an authentication answer request succeeded or failed.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.handler;

public interface AnswerAuthenticationRequestHandler {
  void requestSuccess();

  void requestError();
}
