package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Class used by Gson to parse response as ClientId and Secret credentials
 * <p>
 * Should not contain any Android dependencies
 */
public class ClientCredentials {
  /**
   * Gson maps client_id and client_secret; the fields are not final, so subclasses parsed by Gson
   * can fill them.
   */
  @SerializedName("client_id")
  private String clientId;
  @SerializedName("client_secret")
  private String clientSecret;

  public ClientCredentials(final String clientId, final String clientSecret) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
  }

  public final String getClientId() {
    return clientId;
  }

  public final String getClientSecret() {
    return clientSecret;
  }
}
