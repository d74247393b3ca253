/*
 * Builds OpenIdMetadata instances. getMetadata takes the registration reply and starts with no
 * keys. updateMetadataWithJwks copies an existing instance field by field and replaces only the
 * key set, leaving the input unchanged.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

public class OpenIdMetadataFactory {

  public OpenIdMetadata getMetadata(final DCRResponse dcrResponse) {
    return new OpenIdMetadata(
            dcrResponse.getIssuer(),
            dcrResponse.getIdTokenEncryptionAlgorithm(),
            dcrResponse.getIdTokenEncryptionMethod(),
            dcrResponse.getIdTokenSignatureAlgorithm(),
            dcrResponse.getJwksUri(),
            null);
  }

  public OpenIdMetadata updateMetadataWithJwks(final OpenIdMetadata metadata, final JWKSet jwkSet) {
    return new OpenIdMetadata(
            metadata.getIssuer(),
            metadata.getIdTokenEncryptionAlgorithm(),
            metadata.getIdTokenEncryptionMethod(),
            metadata.getIdTokenSignatureAlgorithm(),
            metadata.getJwksUri(),
            jwkSet);
  }
}
