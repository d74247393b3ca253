/*
 * Callback pair telling whether storing a token succeeded or failed, without detail.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

public interface StoreTokenHandler {

  void storageSuccess();

  void storageError();
}
