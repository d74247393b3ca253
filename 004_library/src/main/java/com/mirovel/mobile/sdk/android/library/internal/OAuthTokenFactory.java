/*
 * Builds OpenIdMetadata from an OpenIdConfig, first with no key set, then as a copy with a fetched
 * JWKSet attached.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdMetadata;
import com.nimbusds.jose.jwk.JWKSet;

public final class OAuthTokenFactory {

  /**
   * The key set is null here until withJwkSet supplies it.
   */
  public static OpenIdMetadata create(final OpenIdConfig token) {
    return new OpenIdMetadata(token.getIssuer(), token.getIdTokenEncryptedResponseAlg(), token.getIdTokenEncryptedResponseEnc(), token.getIdTokenSignedResponseAlg(),
        token.getJwksUri(), null);
  }

  /**
   * Builds a new object from the input's getters, leaving the input itself unchanged.
   */
  public static OpenIdMetadata withJwkSet(final OpenIdMetadata accessToken, final JWKSet jwkSet) {
    return new OpenIdMetadata(accessToken.getIssuer(), accessToken.getIdTokenEncryptionAlgorithm(), accessToken.getIdTokenEncryptionMethod(),
        accessToken.getIdTokenSignatureAlgorithm(), accessToken.getJwksUri(), jwkSet);
  }
}
