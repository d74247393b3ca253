/*
 * Gson target for the client configuration reply, holding the PIN policy object and the list of
 * allowed function names. Gson fills the fields by reflection, and they stay null when the JSON
 * omits them.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClientConfigResponse {

  @SerializedName("pin_policy")
  private PinPolicy pinPolicy;

  @SerializedName("allowed_functions")
  private List<String> allowedFunctions;

  public PinPolicy getPinPolicy() {
    return pinPolicy;
  }

  public List<String> getAllowedFunctions() {
    return allowedFunctions;
  }
}
