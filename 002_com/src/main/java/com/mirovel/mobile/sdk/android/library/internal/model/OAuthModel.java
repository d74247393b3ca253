/*
 * Keeps the current user access token, client access token and ID token in memory, with no
 * persistence. Changing one part of the user token replaces the whole AccessToken with a new one
 * that copies the other five fields. The constructor stores itself in a static field, so
 * getInstance returns the most recently constructed instance, or null if none has been built.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.AccessToken;

import javax.inject.Singleton;

/**
 * This singleton keeps track of the exchanged tokens.
 */
@Singleton
public class OAuthModel {

  private static OAuthModel instance;
  private AccessToken accessToken;
  private AccessToken clientAccessToken;
  private JOSEObject idToken;

  public OAuthModel() {
    instance = this;
  }

  public static OAuthModel getInstance() {
    return instance;
  }

  public void setAccessTokenObject(final AccessToken accessToken) {
    this.accessToken = accessToken;
  }

  public void setClientAccessTokenObject(final AccessToken clientAccessToken) {
    this.clientAccessToken = clientAccessToken;
  }

  public void setIdToken(final JOSEObject idToken) {
    this.idToken = idToken;
  }

  /**
   * With no token yet, a placeholder is created that holds only the refresh token and an expiry of
   * 0, so hasAccessToken stays false while hasRefreshToken becomes true.
   */
  public void setRefreshToken(final String refreshToken) {
    if (accessToken == null) {
      // No AccessToken stored yet, keep only the refresh token
      accessToken = new AccessToken(null, null, refreshToken, null, 0, null);
    }
    else {
      accessToken = new AccessToken(accessToken.getTokenType(),
          accessToken.getAccessToken(),
          refreshToken,
          accessToken.getSecondaryRefreshToken(),
          accessToken.getExpiresIn(),
          accessToken.getIdToken());
    }
  }

  public AccessToken getAccessTokenObject() {
    return accessToken;
  }

  public AccessToken getClientAccessTokenObject() {
    return clientAccessToken;
  }

  public String getAccessToken() {
    return accessToken == null ? null : accessToken.getAccessToken();
  }

  public String getRefreshToken() {
    return accessToken == null ? null : accessToken.getRefreshToken();
  }

  public String getSecondaryRefreshToken() {
    return accessToken == null ? null : accessToken.getSecondaryRefreshToken();
  }

  public String getClientAccessToken() {
    return clientAccessToken == null ? null : clientAccessToken.getAccessToken();
  }

  /**
   * A placeholder built by setRefreshToken or emptied by clearAccessToken counts as having no
   * token.
   */
  public boolean hasAccessToken() {
    return accessToken != null && accessToken.getAccessToken() != null;
  }

  public boolean hasRefreshToken() {
    return accessToken != null && accessToken.getRefreshToken() != null;
  }

  public boolean hasClientAccessToken() {
    return clientAccessToken != null && clientAccessToken.getAccessToken() != null;
  }

  public JOSEObject getIdToken() {
    return idToken;
  }

  /**
   * Clearing keeps the refresh tokens, so a later refresh can still run; with no token object at
   * all this does nothing.
   */
  public void clearAccessToken() {
    if (accessToken == null) {
      return;
    }

    accessToken = new AccessToken(accessToken.getTokenType(),
        null,
        accessToken.getRefreshToken(),
        accessToken.getSecondaryRefreshToken(),
        accessToken.getExpiresIn(),
        accessToken.getIdToken());
  }

  public void clearRefreshToken() {
    if (accessToken == null) {
      return;
    }

    accessToken = new AccessToken(accessToken.getTokenType(),
        accessToken.getAccessToken(),
        null,
        accessToken.getSecondaryRefreshToken(),
        accessToken.getExpiresIn(),
        accessToken.getIdToken());
  }

  public void clearSecondaryRefreshToken() {
    if (accessToken == null) {
      return;
    }

    accessToken = new AccessToken(accessToken.getTokenType(),
        accessToken.getAccessToken(),
        accessToken.getRefreshToken(),
        null,
        accessToken.getExpiresIn(),
        accessToken.getIdToken());
  }

  /**
   * This clears only the ID token inside the access token object; the separate idToken field
   * returned by getIdToken is left unchanged.
   */
  public void clearIdToken() {
    if (accessToken == null) {
      return;
    }

    accessToken = new AccessToken(accessToken.getTokenType(),
        accessToken.getAccessToken(),
        accessToken.getRefreshToken(),
        accessToken.getSecondaryRefreshToken(),
        accessToken.getExpiresIn(),
        null);
  }

}
