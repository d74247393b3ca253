/*
 * Rules for choosing a PIN, read by Gson from a pin_policy object: a blacklist, an optional limit
 * on similar digits, and whether sequences are allowed.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class PinPolicy {

  @SerializedName("name")
  private String name;

  @SerializedName("black_list")
  private List<String> blackList;

  /**
   * Boxed, so this is null when the key is absent, while sequencesAllowed defaults to false.
   */
  @SerializedName("max_similar_digits")
  private Integer maxSimilarDigits;

  @SerializedName("sequences_allowed")
  private boolean sequencesAllowed;

  public final List<String> getBlackList() {
    return blackList;
  }

  public final Integer getMaxSimilarDigits() {
    return maxSimilarDigits;
  }

  public final boolean isSequencesAllowed() {
    return sequencesAllowed;
  }
}
