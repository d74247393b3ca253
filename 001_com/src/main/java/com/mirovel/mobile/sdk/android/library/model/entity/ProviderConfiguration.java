/*
 * Provider metadata read by Gson. It combines the inherited client id and secret with the issuer,
 * endpoints, ID token algorithms, JWKS location and supported response types.
 * IdTokenSettingsMapper reads the issuer, algorithm and JWKS getters, while the endpoints, secret
 * expiry and response types are parsed but have no getter here.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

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

  @SerializedName("client_secret_expires_at")
  private long clientSecretExpiresAt;

  @SerializedName("jwks_uri")
  private String jwksUri;

  @SerializedName("response_types_supported")
  private Set<String> responseTypesSupported;

  // Instances are only created by JSON deserialization
  private ProviderConfiguration() {
    // The superclass has no no-argument constructor, so nulls and false are passed. Gson then sets
    // the inherited fields from client_id, client_secret and client_secret_encryption when they
    // are present.
    super(null, null, false);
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

  public final String getJwksUri() {
    return jwksUri;
  }
}
