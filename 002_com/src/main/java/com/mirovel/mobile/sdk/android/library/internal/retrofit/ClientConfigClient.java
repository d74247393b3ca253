/*
 * Retrofit interface that fetches a client's configuration by id, sending the given Authorization
 * header and parsing the reply into ClientConfigResponse.
 */
package com.mirovel.mobile.sdk.android.library.internal.retrofit;

import com.mirovel.mobile.sdk.android.library.internal.model.entity.ClientConfigResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

public interface ClientConfigClient {
  @GET("/oauth/client/{client_id}/config")
  void getClientConfig(@Header("Authorization") String oAuthHeader, @Path("client_id") String clientId, Callback<ClientConfigResponse> cb);
}
