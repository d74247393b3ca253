/*
 * Immutable holder for an authorization-code grant: the grant type, the redirect URI and the code
 * are set once in the constructor and are only read afterwards.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

public class AuthorizationGrant {

  private final String grantType;
  private final String redirectURI;
  private final String authorizationCode;

  public AuthorizationGrant(final String grantType, final String redirectURI, final String authorizationCode) {
    this.grantType = grantType;
    this.redirectURI = redirectURI;
    this.authorizationCode = authorizationCode;
  }

  public String getGrantType() {
    return grantType;
  }

  public String getRedirectURI() {
    return redirectURI;
  }

  public String getAuthorizationCode() {
    return authorizationCode;
  }
}
