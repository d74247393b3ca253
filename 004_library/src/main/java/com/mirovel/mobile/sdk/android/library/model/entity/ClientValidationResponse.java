/*
 * Holds the client id that Gson reads from the "client_id" field of a client validation reply.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class ClientValidationResponse {

  @SerializedName("client_id")
  private String clientId;

  public ClientValidationResponse(final String clientId) {
    this.clientId = clientId;
  }

  public String getClientId() {
    return clientId;
  }
}
