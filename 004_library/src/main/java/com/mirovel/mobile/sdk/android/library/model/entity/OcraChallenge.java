/*
 * Holds an identifier, a challenge and an optional time reference, mapped to JSON by Gson; the
 * two-argument constructor delegates with a null time reference.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class OcraChallenge {

  @SerializedName("identifier")
  private String identifier;

  @SerializedName("challenge")
  private String challenge;

  /**
   * A boxed Long, so the value can be absent; with Gson's default settings a null field is left
   * out of serialized JSON, so a challenge built with two arguments has no "timereference" entry.
   */
  @SerializedName("timereference")
  private Long timeReference;

  public OcraChallenge(final String identifier, final String challenge) {
    this(identifier, challenge, null);
  }

  public OcraChallenge(final String identifier, final String challenge, final Long timeReference) {
    setIdentifier(identifier);
    setChallenge(challenge);
    setTimeReference(timeReference);
  }

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(final String identifier) {
    this.identifier = identifier;
  }

  public String getChallenge() {
    return challenge;
  }

  public void setChallenge(final String challenge) {
    this.challenge = challenge;
  }

  public void setTimeReference(final Long timeReference) {
    this.timeReference = timeReference;
  }

  public Long getTimeReference() {
    return timeReference;
  }
}
