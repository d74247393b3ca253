/*
 * Retrofit interface for OAuth token handling; every call is a form-encoded POST that carries the
 * caller's Authorization header. Three methods post to /oauth/token and differ only in the fields
 * beside grant_type: an authorization code with a redirect URI, a refresh token with a type hint,
 * or a scope for a client token. Each of these three returns an AccessToken. One revoke call sends
 * a token with its type hint; the other sends only a type hint to /oauth/revoke/client. Both
 * return the raw Response.
 */
package com.mirovel.mobile.sdk.android.library.internal.retrofit;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.AccessToken;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public interface OAuthClient {
  /**
   * grant_type is passed through unchanged, so the caller must supply the value that matches the
   * code exchange.
   */
  @POST("/oauth/token")
  @FormUrlEncoded
  void requestToken(@Header("Authorization") String authHeader,
                    @Field("grant_type") String grantType,
                    @Field("code") String code,
                    @Field("redirect_uri") String redirectUri,
                    Callback<AccessToken> cb);

  @POST("/oauth/token")
  @FormUrlEncoded
  void requestTokenRefresh(@Header("Authorization") String authHeader,
                           @Field("grant_type") String grantType,
                           @Field("refresh_token") String refreshToken,
                           @Field("token_type_hint") String tokenType,
                           Callback<AccessToken> cb);

  @POST("/oauth/token")
  @FormUrlEncoded
  void requestClientToken(@Header("Authorization") String authHeader,
                          @Field("grant_type") String grantType,
                          @Field("scope") String scope,
                          Callback<AccessToken> cb);

  @POST("/oauth/revoke")
  @FormUrlEncoded
  void requestRevoke(@Header("Authorization") String authHeader,
                     @Field("token") String token,
                     @Field("token_type_hint") String tokenType,
                     Callback<Response> cb);

  @POST("/oauth/revoke/client")
  @FormUrlEncoded
  void requestRevokeClientTokens(@Header("Authorization") String authHeader,
                                 @Field("token_type_hint") String tokenType,
                                 Callback<Response>cb);
}
