/*
 * Immutable OpenID settings for a registered client: issuer, ID token algorithms, JWKS URI and the
 * key set kept as text. OpenIdMetadataFactory builds it, first from a registration reply without
 * keys and later as a copy with keys added.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

public class OpenIdMetadata {

  private final String issuer;
  private final String idTokenSignatureAlgorithm;
  private final String idTokenEncryptionAlgorithm;
  private final String idTokenEncryptionMethod;
  private final String jwkUri;
  private final String keys;

  /**
   * Package-private, so instances are created within this package, as OpenIdMetadataFactory does.
   * The parameter order is encryption algorithm, encryption method, then signature algorithm,
   * unlike the field order, so callers must pass arguments in that sequence.
   */
  OpenIdMetadata(String issuer,
      String idTokenEncryptionAlgorithm,
      String idTokenEncryptionMethod,
      String idTokenSignatureAlgorithm,
      String jwkUri,
      JWKSet keys
  ) {
    this.issuer = issuer;
    this.idTokenEncryptionAlgorithm = idTokenEncryptionAlgorithm;
    this.idTokenEncryptionMethod = idTokenEncryptionMethod;
    this.idTokenSignatureAlgorithm = idTokenSignatureAlgorithm;
    this.jwkUri = jwkUri;
    // The key set is stored as the string JWKSet.toString returns. A null set leaves keys null, so
    // getKeysString returns null until keys are added.
    if (keys != null) {
      this.keys = keys.toString();
    }
    else {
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
