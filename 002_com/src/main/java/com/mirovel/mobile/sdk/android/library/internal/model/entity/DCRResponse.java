/*
 * Gson target for a client registration reply. The client id and secret come through the
 * OAuthClientCredentials base, and this class adds the issuer, endpoints, ID token algorithms,
 * JWKS location and supported response types. OpenIdMetadataFactory.getMetadata copies the issuer,
 * algorithm and JWKS URI fields from it.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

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
   * A primitive long, so it reads 0 when the field is absent from the JSON.
   */
  @SerializedName("client_secret_expires_at")
  private long clientSecretExpiration;

  @SerializedName("jwks_uri")
  private String jwksUri;

  /**
   * A Set, so duplicate response types in the JSON collapse to one entry; it is null if the field
   * is absent.
   */
  @SerializedName("response_types_supported")
  private Set<String> responseTypes;

  /**
   * Sets only the inherited credentials. Every field declared here stays null or 0 unless Gson
   * fills it.
   */
  public DCRResponse(String clientId, String clientSecret, boolean clientSecretEncrypted) {
    super(clientId, clientSecret, clientSecretEncrypted);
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
