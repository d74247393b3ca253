/*
 * Callbacks for a token read: success carries no value, and failure carries the exception.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

public interface ReadTokenHandler {

  void readSuccess();

  void readException(Exception exception);
}
