/*
 * Client settings filled by Gson, including a nested PinPolicy object, a public key and an attempt
 * limit. The time_to_live, client_id and random keys are parsed but have no getter here.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public final class ClientSettings {

  @SerializedName("name")
  private String name;

  @SerializedName("pin_policy")
  private PinPolicy pinPolicy;

  @SerializedName("max_allowed_attempts")
  private int maxAllowedAttempts;

  @SerializedName("public_key")
  private String publicKey;

  @SerializedName("identifier")
  private String identifier;

  @SerializedName("client_id")
  private String clientId;

  @SerializedName("time_to_live")
  private int timeToLive;

  @SerializedName("random")
  private String random;

  public final PinPolicy getPinPolicy() {
    return pinPolicy;
  }

  public final int getMaxAllowedAttempts() {
    return maxAllowedAttempts;
  }

  public final String getName() {
    return name;
  }

  /**
   * Returns false for zero, which is also the value when max_allowed_attempts is missing, and for
   * any negative value; for example, 3 gives true.
   */
  public final boolean hasMaxAllowedAttempts() {
    return maxAllowedAttempts > 0;
  }

  public final String getPublicKey() {
    return publicKey;
  }

  public final String getIdentifier() {
    return identifier;
  }
}
