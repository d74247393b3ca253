/*
 * Retrofit interface for the OAuth token endpoints. Each call is a form-encoded POST that returns
 * void and delivers its result to the Callback argument, without blocking the caller. The client,
 * access and refresh requests share one path and differ only in their form fields.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.AccessToken;
import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public interface OAuthService {

  /**
   * Client token request: the caller supplies grant_type and scope, and no profile id is sent.
   */
  @FormUrlEncoded
  @POST("/oauth/token")
  void requestClientToken(@Header("Authorization") final String authorizationHeader,
                          @Field("grant_type") final String grantType,
                          @Field("scope") final String scope,
                          Callback<AccessToken> callback);

  /**
   * Exchanges an authorization code; the redirect_uri and profile_id values go into the form body
   * as given.
   */
  @FormUrlEncoded
  @POST("/oauth/token")
  void requestAccessToken(@Header("Authorization") final String authorizationHeader,
                          @Field("grant_type") final String grantType,
                          @Field("code") final String code,
                          @Field("redirect_uri") final String redirectUri,
                          @Field("profile_id") final String profileId,
                          Callback<AccessToken> callback);

  /**
   * Refresh request, sent to the same path as the two token requests above; the server tells them
   * apart by the form fields.
   */
  @FormUrlEncoded
  @POST("/oauth/token")
  void refreshAccessToken(@Header("Authorization") final String authorizationHeader,
                          @Field("grant_type") final String grantType,
                          @Field("refresh_token") final String refreshToken,
                          @Field("token_type_hint") final String tokenTypeHint,
                          @Field("profile_id") final String profileId,
                          Callback<AccessToken> callback);

  /**
   * Revokes one token; the raw Response is returned because there is no body to map.
   */
  @FormUrlEncoded
  @POST("/oauth/revoke")
  void revokeToken(@Header("Authorization") final String authorizationHeader,
                   @Field("token") final String token,
                   @Field("token_type_hint") final String tokenType,
                   @Field("profile_id") final String profileId,
                   Callback<Response> callback);

  /**
   * Uses a separate path and names only a token type and profile rather than the token itself.
   */
  @FormUrlEncoded
  @POST("/oauth/revoke/token")
  void revokeAccessToken(@Header("Authorization") final String authorizationHeader,
                   @Field("access_token_type") final String accessTokenType,
                   @Field("profile_id") final String profileId,
                   Callback<Response> callback);

}
