/*
 * Callbacks for a validation outcome: success, several error kinds, and a detected loop.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface ValidationHandler {

  void validationSuccess();

  void validationErrorInvalidClient();

  void validationErrorInvalidApplication();

  void validationErrorUnsupportedOS();

  void validationError();

  void validationLoopDetected();
}
