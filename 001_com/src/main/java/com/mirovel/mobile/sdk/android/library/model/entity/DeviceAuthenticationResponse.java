/*
 * Carries a device's answer to an authentication challenge: the identifier, the response, and the
 * device name and id. All four are set once in the constructor and written under the snake_case
 * keys when Gson serializes the object.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public final class DeviceAuthenticationResponse {

  @SerializedName("identifier")
  private String identifier;

  @SerializedName("response")
  private String response;

  @SerializedName("device_name")
  private String deviceName;

  @SerializedName("device_id")
  private String deviceId;

  public DeviceAuthenticationResponse(String identifier, String response, String deviceName, String deviceId) {
    this.identifier = identifier;
    this.response = response;
    this.deviceName = deviceName;
    this.deviceId = deviceId;
  }

  public final String getIdentifier() {
    return identifier;
  }

  public final String getResponse() {
    return response;
  }

  public final String getDeviceName() {
    return deviceName;
  }

  public final String getDeviceId() {
    return deviceId;
  }
}
