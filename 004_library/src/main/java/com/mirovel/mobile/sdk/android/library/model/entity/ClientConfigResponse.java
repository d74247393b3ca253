/*
 * Gson target for a client configuration reply; the JSON field "pin_policy" fills pinPolicy, which
 * stays null when that field is absent.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class ClientConfigResponse {

  @SerializedName("pin_policy")
  private PinPolicy pinPolicy;

  public ClientConfigResponse(final PinPolicy pinPolicy) {
    setPinPolicy(pinPolicy);
  }

  public PinPolicy getPinPolicy() {
    return pinPolicy;
  }

  public void setPinPolicy(final PinPolicy pinPolicy) {
    this.pinPolicy = pinPolicy;
  }
}
