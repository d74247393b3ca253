/*
 * Builds IdTokenSettings in two steps. The first takes a ProviderConfiguration and attaches no key
 * set; the second copies existing settings and attaches a JWKSet. Both pass the encryption alg,
 * then the encryption enc, then the signing alg, to match the constructor.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

public final class IdTokenSettingsMapper {

  /**
   * Passes null for the key set, so getJwks on the result returns null.
   */
  public static IdTokenSettings fromProviderConfiguration(ProviderConfiguration providerConfiguration) {
    return new IdTokenSettings(providerConfiguration.getIssuer(),
                               providerConfiguration.getIdTokenEncryptedResponseAlg(),
                               providerConfiguration.getIdTokenEncryptedResponseEnc(),
                               providerConfiguration.getIdTokenSignedResponseAlg(),
                               providerConfiguration.getJwksUri(),
                               null);
  }

  /**
   * Returns a new object; the input keeps its null or earlier key set because all of its fields
   * are final.
   */
  public static IdTokenSettings withJwkSet(IdTokenSettings idTokenSettings, JWKSet jwkSet) {
    return new IdTokenSettings(idTokenSettings.getIssuer(),
                               idTokenSettings.getEncryptedResponseAlg(),
                               idTokenSettings.getEncryptedResponseEnc(),
                               idTokenSettings.getSignedResponseAlg(),
                               idTokenSettings.getJwksUri(),
                               jwkSet);
  }
}
