/*
 * Carries an OAuth client id and secret plus a flag for whether the secret is encrypted. It is
 * built by the constructor or filled by Gson under the snake_case keys shown, and
 * ProviderConfiguration extends it.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class ClientCredentials {

  @SerializedName("client_secret")
  private String clientSecret;

  @SerializedName("client_id")
  private String clientId;

  /**
   * A primitive boolean, so it reads false when the JSON lacks this key.
   */
  @SerializedName("client_secret_encryption")
  private boolean clientSecretEncryption;

  public ClientCredentials(String clientId, String clientSecret, boolean clientSecretEncryption) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.clientSecretEncryption = clientSecretEncryption;
  }

  public final String getClientId() {
    return clientId;
  }

  public final String getClientSecret() {
    return clientSecret;
  }

  public final boolean isClientSecretEncryption() {
    return clientSecretEncryption;
  }
}
