/*
 * Holds two byte arrays that are set once in the constructor and returned by the getters exactly
 * as they were passed in.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public class ByteArrayPair {

  private final byte[] first;
  private final byte[] second;

  public ByteArrayPair(final byte[] first, final byte[] second) {
    this.first = first;
    this.second = second;
  }

  public final byte[] getFirst() {
    return first;
  }

  public final byte[] getSecond() {
    return second;
  }

}
