/*
 * Outcome callbacks for client validation. Success delivers the ClientConfig and a list of profile
 * ids. Five error callbacks separate invalid client, invalid application, unsupported OS, generic
 * error and a detected loop.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

import com.mirovel.mobile.sdk.android.library.internal.ClientConfig;

import java.util.List;

public interface ValidateClientHandler {

  void validationSuccess(ClientConfig config, List<String> profileIds);

  void validationErrorInvalidClient();

  void validationErrorInvalidApplication();

  void validationErrorUnsupportedOS();

  void validationError();

  void validationLoopDetected();
}
