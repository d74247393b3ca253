/*
 * Challenge item holding an identifier, the challenge text and an optional time reference,
 * serialized by Gson under the names given on its fields.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

public class OcraChallenge {

  @SerializedName("identifier")
  private String identifier;

  @SerializedName("challenge")
  private String challenge;

  /**
   * A boxed Long, so a missing time reference stays null and can be told apart from zero.
   */
  @SerializedName("timereference")
  private Long timeReference;

  public OcraChallenge(String identifier, String challenge) {
    // The two-argument form leaves the time reference null. With Gson's default settings, a null
    // field is left out of the JSON.
    this(identifier, challenge, null);
  }

  public OcraChallenge(String identifier, String challenge, Long timeReference) {
    setIdentifier(identifier);
    setChallenge(challenge);
    setTimeReference(timeReference);
  }

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public String getChallenge() {
    return challenge;
  }

  public void setChallenge(String challenge) {
    this.challenge = challenge;
  }

  public void setTimeReference(Long timeReference) {
    this.timeReference = timeReference;
  }

  public Long getTimeReference() {
    return timeReference;
  }
}
