/*
 * Receives a JwksVerifier signature outcome, possibly after parseAndVerify has already returned.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public interface VerificationCallback {
  void onSuccess();

  void onFailure();
}
