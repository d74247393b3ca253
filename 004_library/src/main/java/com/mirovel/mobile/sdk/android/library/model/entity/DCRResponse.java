/*
 * Gson target for a client registration reply that adds OpenID Connect fields to the inherited
 * client credentials. The constructor sets only the id and the secret. Every other field is filled
 * by Gson from the JSON names shown and keeps its default when the reply omits it: null for
 * objects and 0 for clientSecretExpiration. OpenIdMetadataFactory copies the issuer, the id_token
 * algorithms and jwks_uri from it.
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
   * A value missing from the JSON reads as 0, which cannot be told apart from an explicit 0.
   */
  @SerializedName("client_secret_expires_at")
  private long clientSecretExpiration;

  @SerializedName("jwks_uri")
  private String jwksUri;

  @SerializedName("response_types_supported")
  private Set<String> responseTypes;

  public DCRResponse(final String clientId, final String clientSecret) {
    super(clientId, clientSecret);
  }

  public String getIssuer() {
    return issuer;
  }

  public String getAuthEndpoint() {
    return authEndpoint;
  }

  public String getTokenEndpoint() {
    return tokenEndpoint;
  }

  public String getIdTokenSignatureAlgorithm() {
    return idTokenSignatureAlgorithm;
  }

  public String getIdTokenEncryptionAlgorithm() {
    return idTokenEncryptionAlgorithm;
  }

  public String getIdTokenEncryptionMethod() {
    return idTokenEncryptionMethod;
  }

  public long getClientSecretExpiration() {
    return clientSecretExpiration;
  }

  public String getJwksUri() {
    return jwksUri;
  }

  public Set<String> getResponseTypes() {
    return responseTypes;
  }
}
