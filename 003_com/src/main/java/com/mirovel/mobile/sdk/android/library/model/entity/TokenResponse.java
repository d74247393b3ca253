/*
 * Holds one token reply: the token type, the access, refresh and ID tokens, and the lifetime. The
 * fields are final and are set once, either by this constructor or by Gson through reflection, and
 * are only read afterwards.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Class used by Gson to parse a token response
 * <p>
 * Should not contain any Android dependencies
 */
public final class TokenResponse {
  @SerializedName("token_type")
  private final String tokenType;
  @SerializedName("access_token")
  private final String accessToken;
  @SerializedName("refresh_token")
  private final String refreshToken;
  /**
   * This is a primitive int, so a reply without expires_in yields 0.
   */
  @SerializedName("expires_in")
  private final int expiresIn;
  @SerializedName("id_token")
  private final String idToken;

  /**
   * The parameter order is type, access token, refresh token, lifetime, ID token. No argument is
   * checked, so any string may be null.
   */
  public TokenResponse(final String tokenType, final String accessToken, final String refreshToken, final int expiresIn, final String idToken) {
    this.tokenType = tokenType;
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expiresIn = expiresIn;
    this.idToken = idToken;
  }

  public final String getTokenType() {
    return tokenType;
  }

  public final String getAccessToken() {
    return accessToken;
  }

  public final String getRefreshToken() {
    return refreshToken;
  }

  public final int getExpiresIn() {
    return expiresIn;
  }

  public final String getIdToken() {
    return idToken;
  }
}
