/*
 * Callbacks for the outcome of a request: one success and several error kinds, of which invalid
 * grant carries a remaining count.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface RequestHandler {

  void requestSuccess();

  void requestError();

  void requestErrorInvalidRequest();

  void requestErrorNotAuthenticated();

  void requestErrorInvalidGrant(int remaining);

  void requestErrorTooManyPinFailures();

  void requestErrorUnauthorizedClient();

  void requestErrorInvalidScope();

  void requestErrorInvalidGrantType();

  void requestErrorInvalidApplication();
}
