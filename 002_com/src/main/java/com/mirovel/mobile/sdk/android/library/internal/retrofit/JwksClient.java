/*
 * Fetches a client's JSON Web Key Set from /oauth/jwk/{client_id}.jwks, typing the callback result
 * as a raw String.
 */
package com.mirovel.mobile.sdk.android.library.internal.retrofit;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface JwksClient {
  @GET("/oauth/jwk/{client_id}.jwks")
  void requestJwks(@Path("client_id") String clientId, Callback<String> cb);
}
