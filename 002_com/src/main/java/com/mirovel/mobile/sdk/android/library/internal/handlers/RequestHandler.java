/*
 * Minimal success/error callback pair for a request, with no error detail.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

public interface RequestHandler {

  void requestSuccess();

  void requestError();
}
