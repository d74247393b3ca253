/*
 * Outcome callbacks for dynamic client registration: one success and three separate error kinds.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

public interface DynamicClientRegistrationHandler {

  void registrationSuccess();

  void registrationErrorInvalidApplication();

  void registrationError();

  void registrationErrorBadRequest();
}
