/*
 * Gson target for a PIN challenge response. Each JSON key maps to a field through SerializedName,
 * and the nested pin_policy object is parsed into a PinPolicy with the same annotation scheme.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Class used by Gson to parse response as PIN challenge
 * <p>
 * Should not contain any Android dependencies
 */
public final class PinChallenge {
  @SerializedName("pin_policy")
  private PinPolicy pinPolicy;
  @SerializedName("client_id")
  private String clientId;
  @SerializedName("identifier")
  private String identifier;
  @SerializedName("random")
  private String random;
  @SerializedName("time_to_live")
  private int timeToLive;
  @SerializedName("max_allowed_attempts")
  private int maxAllowedAttempts;
  @SerializedName("name")
  private String name;
  @SerializedName("public_key")
  private String publicKey;

  public final PinPolicy getPinPolicy() {
    return pinPolicy;
  }

  public final String getIdentifier() {
    return identifier;
  }

  public final int getMaxAllowedAttempts() {
    return maxAllowedAttempts;
  }

  public final String getName() {
    return name;
  }

  /**
   * A missing or zero max_allowed_attempts leaves the int at 0, which reads as no limit. Only a
   * positive value, such as 3, makes this return true.
   */
  public final boolean hasAttemptLimit() {
    return maxAllowedAttempts > 0;
  }

  public final String getPublicKey() {
    return publicKey;
  }
}
