/*
 * Holds the fields of a client registration response, which Gson maps from their snake_case JSON
 * names, on top of the inherited client credentials.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OAuthClientCredentials;

import java.util.Set;

public class DCRResponse extends OAuthClientCredentials {
  @SerializedName("issuer")
  private String issuer;
  @SerializedName("authorization_endpoint")
  private String authEndpoint;
  @SerializedName("token_endpoint")
  private String tokenEndpoint;
  @SerializedName("id_token_signed_response_alg")
  private String idTokenSignatureAlgorithm;
  @SerializedName("id_token_encrypted_response_alg")
  private String idTokenEncryptionAlgorithm;
  @SerializedName("id_token_encrypted_response_enc")
  private String idTokenEncryptionMethod;
  /**
   * A primitive long, so an absent field reads as 0 rather than null.
   */
  @SerializedName("client_secret_expires_at")
  private long clientSecretExpiration;
  @SerializedName("jwks_uri")
  private String jwksUri;
  /**
   * Null when the response has no such array.
   */
  @SerializedName("response_types_supported")
  private Set<String> responseTypes;

  /**
   * Sets only the inherited credentials. The registration fields have no setters, so they keep
   * their defaults (null or 0) unless deserialization fills them.
   */
  public DCRResponse(String clientId, String clientSecret, boolean clientSecretEncrypted) {
    super(clientId, clientSecret, clientSecretEncrypted);
  }

  public String getIssuer() {
    return this.issuer;
  }

  public String getAuthEndpoint() {
    return this.authEndpoint;
  }

  public String getTokenEndpoint() {
    return this.tokenEndpoint;
  }

  public String getIdTokenSignatureAlgorithm() {
    return this.idTokenSignatureAlgorithm;
  }

  public String getIdTokenEncryptionAlgorithm() {
    return this.idTokenEncryptionAlgorithm;
  }

  public String getIdTokenEncryptionMethod() {
    return this.idTokenEncryptionMethod;
  }

  public long getClientSecretExpiration() {
    return this.clientSecretExpiration;
  }

  public String getJwksUri() {
    return this.jwksUri;
  }

  public Set<String> getResponseTypes() {
    return this.responseTypes;
  }
}
