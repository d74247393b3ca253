/*
 * PIN rules from the client configuration, filled by Gson: a policy name, a limit on similar
 * digits, whether sequences are allowed and a list of blocked PINs.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PinPolicy {

  @SerializedName("name")
  private String name;

  /**
   * An Integer, so it is null when the JSON gives no limit.
   */
  @SerializedName("max_similar_digits")
  private Integer maxSimilarDigits;

  /**
   * A primitive boolean, so it is false when the JSON omits it.
   */
  @SerializedName("sequences_allowed")
  private boolean sequencesAllowed;

  @SerializedName("black_list")
  private List<String> blackList;

  public List<String> getBlackList() {
    return blackList;
  }

  public String getName() {
    return name;
  }

  public Integer getMaxSimilarDigits() {
    return maxSimilarDigits;
  }

  public boolean isSequencesAllowed() {
    return sequencesAllowed;
  }
}
