/*
 * Filled by Gson, it says how an authentication request must be confirmed. The method field
 * selects PIN or fingerprint, and the attempt limit acts as a fallback when no method is given.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

public class NotificationType {

  @SerializedName("time_to_live")
  private int timeToLive;

  @SerializedName("max_allowed_attempts")
  private int maxAllowedAttempts;

  @SerializedName("name")
  private String name;

  @SerializedName("method")
  private String method;

  public String getName() {
    return name;
  }

  public boolean isPinAuthenticationRequired() {
    // With no method, any positive attempt limit means PIN. For example, max_allowed_attempts 3
    // gives true and 0 gives false.
    if (isNoMethodDefined()) {
      return maxAllowedAttempts > 0;
    }
    else {
      // The comparison ignores case, so "push_with_pin" also matches.
      return method.equalsIgnoreCase("PUSH_WITH_PIN");
    }
  }

  public boolean isFingerprintAuthenticationRequired() {
    // With no method, fingerprint confirmation is never required.
    if (isNoMethodDefined()) {
      return false;
    }
    else {
      return method.toUpperCase().equals("PUSH_WITH_FINGERPRINT");
    }
  }

  private boolean isNoMethodDefined() {
    return method == null || method.isEmpty();
  }
}
