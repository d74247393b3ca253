/*
 * Success/failure callback pair for ID token parsing; neither method passes data.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

public interface IdTokenParseHandler {

  void onSuccess();

  void onFailure();
}
