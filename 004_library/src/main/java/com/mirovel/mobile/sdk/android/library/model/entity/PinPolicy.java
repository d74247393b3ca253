/*
 * Gson target for PIN rules. When fields are missing, name, maxSimilarDigits and blackList stay
 * null, while sequencesAllowed becomes false because it is a primitive.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PinPolicy {

  @SerializedName("name")
  private String name;

  @SerializedName("max_similar_digits")
  private Integer maxSimilarDigits;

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
