/*
 * Immutable holder of three strings fixed in the constructor; none is checked, so any may be null.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

public final class StringTriple {

  private final String first;
  private final String second;
  private final String third;

  public StringTriple(String first, String second, String third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  public final String getFirst() {
    return first;
  }

  public final String getSecond() {
    return second;
  }

  public final String getThird() {
    return third;
  }

}
