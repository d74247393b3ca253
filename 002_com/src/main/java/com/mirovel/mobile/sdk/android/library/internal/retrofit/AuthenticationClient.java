/*
 * Retrofit 1 interface for the transaction endpoints under /oauth/authenticate/transaction. A GET
 * fetches a transaction's data, with an encrypted client id as a query parameter. Three
 * form-encoded POSTs send the answer to one shared answer path. Each call is asynchronous and
 * passes the raw Response to its callback, so the caller must parse the body.
 */
package com.mirovel.mobile.sdk.android.library.internal.retrofit;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface AuthenticationClient {
  @GET("/oauth/authenticate/transaction/{transaction_id}/data")
  void fetchAuthenticationMessage(@Path("transaction_id") String transactionId, @Query("client_id") String encryptedClientId, Callback<Response> cb);

  @POST("/oauth/authenticate/transaction/{transactionId}/answer")
  @FormUrlEncoded
  void answerAuthenticationRequest(@Path("transactionId") String transactionId, @Field("token") String encryptedToken, @Field("authenticated") boolean authenticated, Callback<Response> cb);

  @POST("/oauth/authenticate/transaction/{transactionId}/answer")
  @FormUrlEncoded
  void answerAuthenticationRequestWithRefreshToken(@Path("transactionId") String transactionId, @Field("token") String encryptedToken, @Field("refreshToken") String isRefreshTokenValid, @Field("authenticated") boolean authenticated, Callback<Response> cb);

  /**
   * Unlike the overload above, this one sends the whole answer as a single encrypted data field.
   */
  @POST("/oauth/authenticate/transaction/{transactionId}/answer")
  @FormUrlEncoded
  void answerAuthenticationRequest(@Path("transactionId") String transactionId, @Field("data") String encryptedAnswer, Callback<Response> cb);
}
