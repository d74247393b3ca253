/*
 * Holds a server challenge that Gson fills from the keys identifier, challenge and timereference;
 * the time reference is a boxed Long, so it is null when the key is absent.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class ChallengeResponse {

  @SerializedName("identifier")
  private String identifier;

  @SerializedName("challenge")
  private String challenge;

  @SerializedName("timereference")
  private Long timeReference;

  public final String getIdentifier() {
    return identifier;
  }

  public final String getChallenge() {
    return challenge;
  }

  public final Long getTimeReference() {
    return timeReference;
  }
}
