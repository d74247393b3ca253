/*
 * Immutable value holding the grant type, redirect URI and authorization code for a token request.
 * It carries no Gson field names, so serializing it with Gson would use the Java field names as
 * they stand.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

public class AuthorizationGrant {

  private final String grantType;
  private final String redirectURI;
  private final String authorizationCode;


  public AuthorizationGrant(String grantType, String redirectURI, String authorizationCode) {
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
