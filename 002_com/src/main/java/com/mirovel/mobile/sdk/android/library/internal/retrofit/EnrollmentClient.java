/*
 * Retrofit interface for enrollment; each call is a form-encoded POST under /oauth/enrollment that
 * carries the caller's Authorization header, and each result arrives asynchronously through the
 * callback. init sends the client-encrypted access token, push token and platform, and yields an
 * EncryptionHandshake. publickey sends an identifier with the appPublicKeyC2SEncrypted value and
 * yields a PublicKey. acknowledge sends only the identifier and returns the raw Response.
 */
package com.mirovel.mobile.sdk.android.library.internal.retrofit;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.PublicKey;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption.EncryptionHandshake;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public interface EnrollmentClient {
  @POST("/oauth/enrollment/init")
  @FormUrlEncoded
  void initEnrollment(@Header("Authorization") String authHeader,
                      @Field("access_token") String accessTokenClientEncrypted,
                      @Field("push_token") String pushToken,
                      @Field("platform") String platform,
                      Callback<EncryptionHandshake> cb);

  @POST("/oauth/enrollment/publickey")
  @FormUrlEncoded
  void requestPublicKey(@Header("Authorization") String authHeader,
                        @Field("identifier") String identifier,
                        @Field("app_public_key") String appPublicKeyC2SEncrypted,
                        Callback<PublicKey> cb);

  @POST("/oauth/enrollment/acknowledge")
  @FormUrlEncoded
  void acknowledgeEnrollment(@Header("Authorization") String authHeader,
                             @Field("identifier") String identifier,
                             Callback<Response> cb);
}
