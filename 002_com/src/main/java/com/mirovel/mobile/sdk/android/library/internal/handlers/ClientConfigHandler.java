/*
 * Success/failure callback pair for client configuration; neither method carries detail.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

public interface ClientConfigHandler {

  void clientConfigSuccess();

  void clientConfigError();
}
