/*
 * Callback pair that delivers a fetched authentication message string, or reports an error.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.handler;

public interface FetchAuthenticationMessageRequestHandler {
  void requestSuccess(String fetchedMessage);

  void requestError();
}
