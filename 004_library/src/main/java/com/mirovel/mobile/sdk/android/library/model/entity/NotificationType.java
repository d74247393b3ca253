/*
 * Per-type settings read by Gson: time to live, allowed attempts and name.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class NotificationType {

  @SerializedName("time_to_live")
  private int timeToLive;

  @SerializedName("max_allowed_attempts")
  private int maxAllowedAttempts;

  @SerializedName("name")
  private String name;

  public int getTimeToLive() {
    return timeToLive;
  }

  public int getMaxAllowedAttempts() {
    return maxAllowedAttempts;
  }

  public String getName() {
    return name;
  }

  /**
   * Derived from the attempt limit: 3 gives true, while 0 or a missing field, which Gson leaves at
   * 0, gives false.
   */
  public boolean isPinRequired() {
    return maxAllowedAttempts > 0;
  }
}
