/*
 * Two-outcome request callback: success or error.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelRequestHandler {

  void requestSuccess();

  void requestError();

}
