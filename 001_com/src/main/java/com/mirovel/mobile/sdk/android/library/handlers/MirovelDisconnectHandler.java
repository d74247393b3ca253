/*
 * Callback pair that reports whether a disconnect succeeded or failed.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelDisconnectHandler {

  void disconnectSuccess();

  void disconnectError();
}
