/*
 * Immutable holder for a client's id, redirect URI, app identifier, provider URL, user agent and
 * key set. Only code in this package can create one, because the constructor is package-private.
 * The key set is kept as its string form rather than as a JWKSet object.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

/**
 * Simple data class which encapsulates client configuration
 * <p>
 * Should not contain any Android dependencies
 */
public class ClientConfiguration {
  private final String clientId;
  private final String redirectUri;
  private final String appIdentifier;
  private final String providerUrl;
  private final String userAgent;
  private final String jwkSet;

  /**
   * The parameter order differs from the field order: appIdentifier and providerUrl come before
   * redirectUri, so check the order at call sites.
   */
  ClientConfiguration(final String clientId, final String appIdentifier, final String providerUrl, final String redirectUri, final String userAgent,
                      final JWKSet jwkSet) {
    this.clientId = clientId;
    this.appIdentifier = appIdentifier;
    this.providerUrl = providerUrl;
    this.redirectUri = redirectUri;
    this.userAgent = userAgent;
    // A null key set stays null; otherwise JWKSet.toString supplies the stored text.
    if(jwkSet != null) {
      this.jwkSet = jwkSet.toString();
    } else {
      this.jwkSet = null;
    }
  }

  public final String getClientId() {
    return clientId;
  }

  public final String getRedirectUri() {
    return redirectUri;
  }

  public final String getAppIdentifier() {
    return appIdentifier;
  }

  public final String getProviderUrl() {
    return providerUrl;
  }

  public final String getUserAgent() {
    return userAgent;
  }

  public final String getJwkSet() {
    return jwkSet;
  }
}
