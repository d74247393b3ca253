/*
 * Retrofit interface for client registration. registerClient fetches an OcraChallenge.
 * sendResponse posts the answer with the client public key and the device name and id, and
 * receives an OpenIdConfig. validateCredentials sends credentials in the Authorization, time and
 * transaction headers and receives a ClientConfigResponse.
 */
package com.mirovel.mobile.sdk.android.library.internal.retrofit;

import com.mirovel.mobile.sdk.android.library.internal.ClientConfigResponse;
import com.mirovel.mobile.sdk.android.library.internal.OpenIdConfig;
import com.mirovel.mobile.sdk.android.library.internal.model.entity.OcraChallenge;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

public interface DCRClient {
  @GET("/oauth/client/challenge")
  void registerClient(Callback<OcraChallenge> cb);

  @FormUrlEncoded
  @POST("/oauth/client/response")
  void sendResponse(@Field("identifier") String clientPublicKey, @Field("response") String response, @Field("device_name") String deviceName,
                    @Field("device_id") String deviceID,
                    Callback<OpenIdConfig> cb);

  @POST("/oauth/client/validate")
  @FormUrlEncoded
  void validateCredentials(@Header("Authorization") String authHeader,
                           @Header("X-Mirovel-App-Time") String time,
                           @Header("X-Mirovel-App-Transaction") String transaction,
                           @Field("dummy") String dummy,
                           Callback<ClientConfigResponse> cb);
}
