/*
 * Gson target for the PIN rules a server sends: a blacklist, a cap on similar digits, whether
 * sequences are allowed, and identifying fields. It is filled as the nested pin_policy object of a
 * PinChallenge.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class used by Gson to parse response as PIN security policy
 * <p>
 * Should not contain any Android dependencies
 */
public final class PinPolicy {
  @SerializedName("identifier")
  private String identifier;
  @SerializedName("challenge")
  private String challenge;
  /**
   * The boxed Long and Integer fields stay null when their key is absent, so callers must check
   * them before unboxing. The primitive sequencesAllowed falls back to false instead.
   */
  @SerializedName("timereference")
  private Long timeReference;
  @SerializedName("name")
  private String name;
  @SerializedName("black_list")
  private List<String> blackList;
  @SerializedName("max_similar_digits")
  private Integer maxSimilarDigits;
  @SerializedName("sequences_allowed")
  private boolean sequencesAllowed;

  public final String getIdentifier() {
    return identifier;
  }

  public final String getChallenge() {
    return challenge;
  }

  public final Long getTimeReference() {
    return timeReference;
  }

  /**
   * Returns the list instance Gson built, or null when black_list is absent from the JSON.
   */
  public final List<String> getBlackList() {
    return blackList;
  }

  public final Integer getMaxSimilarDigits() {
    return maxSimilarDigits;
  }

  public final boolean getSequencesAllowed() {
    return sequencesAllowed;
  }
}
