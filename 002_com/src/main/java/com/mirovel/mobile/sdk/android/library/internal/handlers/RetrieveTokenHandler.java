/*
 * Like ReadTokenHandler, except that success delivers the retrieved String value.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

public interface RetrieveTokenHandler {

  void readSuccess(String value);

  void readException(Exception exception);
}
