/*
 * Declares the three form-encoded POST calls of device enrollment, each with an Authorization
 * header and an asynchronous Retrofit Callback. Init sends the access token, push token and
 * platform. The public-key call and the acknowledge call both send the identifier, and the
 * public-key call also sends the app public key.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public interface EnrollmentApi {

  @FormUrlEncoded
  @POST(value = "/oauth/enrollment/init")
  void initEnrollment(@Header("Authorization")
                      String authHeader, @Field("access_token")
                      String accessToken, @Field("push_token")
                      String gcmToken, @Field("platform")
                      String platform, Callback<EnrollmentResponse> callback);

  @FormUrlEncoded
  @POST(value = "/oauth/enrollment/publickey")
  void sendPublicKey(@Header("Authorization")
                     String authHeader, @Field("identifier")
                     String token, @Field("app_public_key")
                     String keystoreResource, Callback<EnrollmentResponse> callback);

  /**
   * Its callback takes the raw Response, so no body type is converted on success.
   */
  @FormUrlEncoded
  @POST(value = "/oauth/enrollment/acknowledge")
  void acknowledgeEnrollment(@Header("Authorization")
                             String authHeader, @Field("identifier")
                             String token, Callback<Response> callback);
}
