package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelRegistrationHandler {
  void registrationSuccess();

  /* Registration for Invalid Application Configuration error */
  void registrationErrorInvalidApplication();

  /* Unexpected registration errors */
  void registrationError();

  /**
   * A bad request has its own callback, apart from the general registrationError.
   */
  void registrationErrorBadRequest();
}
