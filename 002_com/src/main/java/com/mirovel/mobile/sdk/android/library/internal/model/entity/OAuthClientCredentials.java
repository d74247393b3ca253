/*
 * Client id and secret pair, with a flag telling whether the secret is encrypted. DCRResponse
 * extends it, so registration replies carry the same three JSON fields.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

public class OAuthClientCredentials {

  @SerializedName("client_secret")
  private String clientSecret;

  @SerializedName("client_id")
  private String clientId;

  /**
   * Read from "client_secret_encryption". As a primitive boolean it is false when the field is
   * absent from the JSON.
   */
  @SerializedName("client_secret_encryption")
  private boolean clientSecretEncrypted;

  public OAuthClientCredentials(String clientId, String clientSecret, boolean clientSecretEncrypted) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.clientSecretEncrypted = clientSecretEncrypted;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public boolean isClientSecretEncrypted() {
    return clientSecretEncrypted;
  }
}
