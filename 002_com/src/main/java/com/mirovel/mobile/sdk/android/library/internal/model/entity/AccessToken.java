/*
 * Immutable holder for a token response, mapped by Gson from snake_case JSON names onto final
 * fields, plus a helper that builds a space-joined scope string. Both constructors set every
 * field, and the six-argument form leaves the profile id null.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

public class AccessToken {

  @SerializedName("token_type")
  private final String tokenType;

  @SerializedName("access_token")
  private final String accessToken;

  @SerializedName("refresh_token")
  private final String refreshToken;

  @SerializedName("secondary_refresh_token")
  private final String secondaryRefreshToken;

  @SerializedName("expires_in")
  private final int expiresIn;

  @SerializedName("id_token")
  private final String idToken;

  @SerializedName("profile_id")
  private final String profileId;

  /**
   * Delegates to the full constructor with a null profile id, for responses that carry none.
   */
  public AccessToken(String tokenType, String accessToken, String refreshToken, String secondaryRefreshToken, int expiresIn, String idToken) {
    this(tokenType, accessToken, refreshToken, secondaryRefreshToken, expiresIn, idToken, null);
  }

  public AccessToken(String tokenType, String accessToken, String refreshToken, String secondaryRefreshToken, int expiresIn, String idToken, String profileId) {
    this.tokenType = tokenType;
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.secondaryRefreshToken = secondaryRefreshToken;
    this.expiresIn = expiresIn;
    this.idToken = idToken;
    this.profileId = profileId;
  }

  public String getTokenType() {
    return tokenType;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public String getSecondaryRefreshToken() {
    return secondaryRefreshToken;
  }

  public int getExpiresIn() {
    return expiresIn;
  }

  public String getIdToken() {
    return idToken;
  }

  public String getProfileId() {
    return profileId;
  }

  /**
   * The scope parameter of a token or authorization request: the scopes joined by spaces.
   */
  public static String buildScopeStringFrom(final String[] scopes) {
    final StringBuilder scope = new StringBuilder();
    for (final String item : scopes) {
      // A space goes in only before the second and later items, so {"read", "write"} gives "read
      // write" with no leading or trailing space. An empty array gives "", and a null array throws
      // NullPointerException from the loop.
      if (scope.length() > 0) {
        scope.append(' ');
      }
      // StringBuilder appends a null item as the text "null".
      scope.append(item);
    }
    return scope.toString();
  }
}
