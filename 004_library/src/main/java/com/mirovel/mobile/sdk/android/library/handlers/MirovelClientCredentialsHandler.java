package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Callbacks for a token obtained with client credentials instead of a user grant.
 */
public interface MirovelClientCredentialsHandler {

  /**
   * Used for client authorization. The token was correctly returned
   * and stored for further usage
   */
  void authorizationSuccess();

  /**
   * Some kind of authentication error occurred
   */
  void authorizationError();

  /**
   * Client could not be authenticated due to an error
   */
  void authorizationException( Exception e );

  /**
   * The token request to the authorization server failed because of invalid parameters
   */
  void authorizationErrorInvalidRequest();

  /**
   * Client registration failed
   */
  void authorizationErrorClientRegistrationFailed();

  void authorizationErrorInvalidScope();

  void authorizationErrorNotAuthorized();

  void authorizationErrorInvalidGrantType();

  void authorizationErrorNotAuthenticated();
}
