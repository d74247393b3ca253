/*
 * A generic supplier interface with a single method that returns a T.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public interface Provider<T> {
  T ˊ();
}
