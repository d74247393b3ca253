/*
 * Gson target for a provider configuration document that also carries client credentials. Because
 * the class extends ClientCredentials, the client_id and client_secret keys in the same JSON fill
 * the inherited fields. The remaining keys fill the issuer, endpoints, token algorithms, key-set
 * URI and secret expiry declared here. The constructor builds an instance from credentials alone
 * and leaves every other field at its default.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

/**
 * Class used by Gson to parse response as Provider Configuration
 * <p>
 * Should not contain any Android dependencies
 */
public final class ProviderConfiguration extends ClientCredentials {
  @SerializedName("issuer")
  private String issuer;
  @SerializedName("authorization_endpoint")
  private String authorizationEndpoint;
  @SerializedName("token_endpoint")
  private String tokenEndpoint;
  @SerializedName("id_token_signed_response_alg")
  private String idTokenSignedResponseAlg;
  @SerializedName("id_token_encrypted_response_alg")
  private String idTokenEncryptedResponseAlg;
  @SerializedName("id_token_encrypted_response_enc")
  private String idTokenEncryptedResponseEnc;
  @SerializedName("response_types_supported")
  private Set<String> responseTypesSupported;

  @SerializedName("jwks_uri")
  private String jwksUri;
  /**
   * This is a primitive long, so a document without client_secret_expires_at yields 0 rather than
   * null.
   */
  @SerializedName("client_secret_expires_at")
  private long clientSecretExpiresAt;

  public ProviderConfiguration(String clientId, String clientSecret) {
    super(clientId, clientSecret);
  }

  public final String getIssuer() {
    return issuer;
  }

  public final String getIdTokenSignedResponseAlg() {
    return idTokenSignedResponseAlg;
  }

  public final String getIdTokenEncryptedResponseAlg() {
    return idTokenEncryptedResponseAlg;
  }

  public final String getIdTokenEncryptedResponseEnc() {
    return idTokenEncryptedResponseEnc;
  }

  public final String getJwksUri() { return jwksUri; }
}
