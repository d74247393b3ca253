/*
 * Declares a Retrofit call that fetches a client's JWK set by client id and delivers the body
 * asynchronously to the callback.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface JwkApi {
    @GET("/oauth/jwk/{client_id}.jwks")
    void getJwks(@Path("client_id") String clientId, Callback<String> callback);
}
