/*
 * Outcome callbacks for a token request: one success and eight separate error kinds, so each
 * implementer can route every kind into its own flow.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

public interface TokenRequestHandler {

  void requestSuccess();

  void requestError();

  void requestErrorInvalidRequest();

  void requestErrorNotAuthenticated();

  void requestErrorInvalidGrant();

  void requestErrorUnauthorizedClient();

  void requestErrorInvalidScope();

  void requestErrorInvalidGrantType();

  void requestErrorInvalidApplication();
}
