/*
 * Creates OpenIdMetadata in two steps: first from the registration reply with no keys, then as a
 * new copy that carries a fetched JWK set.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

public class OpenIdMetadataFactory {

  public OpenIdMetadata getMetadata(DCRResponse dcrResponse) {
    return new OpenIdMetadata(dcrResponse.getIssuer(),
        dcrResponse.getIdTokenEncryptionAlgorithm(),
        dcrResponse.getIdTokenEncryptionMethod(),
        dcrResponse.getIdTokenSignatureAlgorithm(),
        dcrResponse.getJwksUri(),
        null); // We don't have jwks during registration
  }

  /**
   * Returns a new object instead of changing the old one, copying every field and replacing only
   * the keys. Passing null gives a copy with no keys.
   */
  public OpenIdMetadata updateMetadataWithJwks(OpenIdMetadata metadata, JWKSet jwkSet) {
    return new OpenIdMetadata(metadata.getIssuer(),
        metadata.getIdTokenEncryptionAlgorithm(),
        metadata.getIdTokenEncryptionMethod(),
        metadata.getIdTokenSignatureAlgorithm(),
        metadata.getJwksUri(),
        jwkSet);
  }
}
