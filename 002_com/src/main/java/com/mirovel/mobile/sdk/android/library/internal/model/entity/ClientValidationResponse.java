/*
 * Wraps the client id read as "client_id". It can be built directly or filled by Gson.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

public class ClientValidationResponse {

  @SerializedName("client_id")
  private String clientId;

  public ClientValidationResponse(String clientId) {
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }
}
