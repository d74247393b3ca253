package com.mirovel.mobile.sdk.android.library.internal.handlers;

/**
 * Client validation outcomes; a loop is reported apart from the other errors.
 */
public interface ValidateClientHandler {

  void validationSuccess();

  void validationErrorInvalidClient();

  void validationErrorInvalidApplication();

  void validationErrorUnsupportedOS();

  void validationError();

  void validationLoopDetected();
}
