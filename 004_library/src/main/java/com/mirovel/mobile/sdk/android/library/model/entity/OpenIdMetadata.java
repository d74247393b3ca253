/*
 * Persistable snapshot of the OpenID Connect settings for one client, built by
 * OpenIdMetadataFactory. The key set is kept as its JSON text rather than as a JWKSet so that it
 * can be stored as a string, and readers parse it again with JWKSet.parse.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

public class OpenIdMetadata {

  private final String issuer;
  private final String idTokenEncryptionAlgorithm;
  private final String idTokenEncryptionMethod;
  private final String idTokenSignatureAlgorithm;
  private final String keys;
  private final String jwkUri;

  public OpenIdMetadata(final String issuer, final String idTokenEncryptionAlgorithm, final String idTokenEncryptionMethod,
      final String idTokenSignatureAlgorithm, final String jwkUri, final JWKSet keys) {
    this.issuer = issuer;
    this.idTokenEncryptionAlgorithm = idTokenEncryptionAlgorithm;
    this.idTokenEncryptionMethod = idTokenEncryptionMethod;
    this.idTokenSignatureAlgorithm = idTokenSignatureAlgorithm;
    this.jwkUri = jwkUri;
    // A null set stays null, which OpenIdConnectModel treats as having no local signing keys.
    if (keys != null) {
      this.keys = keys.toString();
    } else {
      this.keys = null;
    }
  }

  public String getIssuer() {
    return issuer;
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

  public String getJwksUri() {
    return jwkUri;
  }

  public String getKeysString() {
    return keys;
  }

}
