/*
 * Holds what is needed to check an ID token: the issuer, the signing and encryption algorithms,
 * the JWKS location and an optional key set. The constructor is package-private, so instances come
 * from IdTokenSettingsMapper.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

public class IdTokenSettings {

  private final String issuer;
  private final String signedResponseAlg;
  private final String encryptedResponseAlg;
  private final String encryptedResponseEnc;
  private final String jwksUri;
  /**
   * The key set is kept as its JSON text, not as a JWKSet object.
   */
  private final String jwks;

  /**
   * The two encryption values come before the signing algorithm here, unlike the field order, so
   * callers must keep this order.
   */
  IdTokenSettings(String issuer, String encryptedResponseAlg, String encryptedResponseEnc, String signedResponseAlg,
                  String jwksUri, JWKSet jwks) {
    this.issuer = issuer;
    this.encryptedResponseAlg = encryptedResponseAlg;
    this.encryptedResponseEnc = encryptedResponseEnc;
    this.signedResponseAlg = signedResponseAlg;
    this.jwksUri = jwksUri;
    // A null set stays null, so getJwks returns null until a set is supplied.
    this.jwks = jwks != null ? jwks.toString() : null;
  }

  public final String getIssuer() {
    return issuer;
  }

  public final String getSignedResponseAlg() {
    return signedResponseAlg;
  }

  public final String getEncryptedResponseAlg() {
    return encryptedResponseAlg;
  }

  public final String getEncryptedResponseEnc() {
    return encryptedResponseEnc;
  }

  public final String getJwksUri() {
    return jwksUri;
  }

  public final String getJwks() {
    return jwks;
  }
}
