/*
 * Talks to AuthenticationClient for authentication transactions identified by a transaction id. It
 * fetches a transaction's message together with the client id from CredentialsManager, and it
 * posts answers in three forms. Each network result is forwarded to the caller's handler or
 * callback, except in the boolean answerAuthenticationRequest overload, whose callbacks are empty.
 * The service keeps no state besides its two injected collaborators.
 */
package com.mirovel.mobile.sdk.android.library.internal.service;

import com.mirovel.mobile.sdk.android.library.internal.CredentialsManager;
import com.mirovel.mobile.sdk.android.library.internal.RequestCallback;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.AuthenticationClient;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.handler.AnswerAuthenticationRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.handler.FetchAuthenticationMessageRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.utils.StringUtils;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Singleton
public class PushAuthorizationService {

  private final AuthenticationClient authenticationClient;
  /**
   * Typed as CredentialsManager; only its client id is read, in fetchAuthenticationMessage.
   */
  private final CredentialsManager oAuthCredentialsService;

  @Inject
  public PushAuthorizationService(AuthenticationClient authenticationClient, final CredentialsManager oAuthCredentialsService) {
    this.authenticationClient = authenticationClient;
    this.oAuthCredentialsService = oAuthCredentialsService;
  }

  /**
   * The client id is read before the request is sent, so credentials must already be available. On
   * success the raw response body is read as a string and passed on; an IOException while reading
   * becomes requestError, as does any request failure.
   */
  public void fetchAuthenticationMessage(String transactionId, final FetchAuthenticationMessageRequestHandler handler) {
    String clientId = oAuthCredentialsService.getCredentials().getClientId();
    authenticationClient.fetchAuthenticationMessage(transactionId, clientId, new Callback<Response>() {
      @Override
      public void success(final Response result, final Response response) {
        try {
          String message = getStringFromResponse(response);
          handler.requestSuccess(message);
        } catch (IOException e) {
          handler.requestError();
        }
      }

      @Override
      public void failure(final RetrofitError error) {
        handler.requestError();
      }
    });
  }

  public void answerAuthenticationRequestWithRefreshToken(String transactionId, String encryptedToken, String encryptedRefreshToken, final AnswerAuthenticationRequestHandler handler) {
    // Always sends true as the boolean argument, alongside both encrypted tokens.
    authenticationClient.answerAuthenticationRequestWithRefreshToken(transactionId, encryptedToken, encryptedRefreshToken, true, new Callback<Response>() {

      @Override
      public void success(final Response result, final Response response) {
        handler.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        handler.requestError();
      }
    });
  }

  /**
   * Both callbacks are empty, so neither success nor failure of this request reaches the caller.
   */
  public void answerAuthenticationRequest(String transactionId, String encryptedToken, final boolean authenticated) {

    authenticationClient.answerAuthenticationRequest(transactionId, encryptedToken, authenticated, new Callback<Response>() {
      @Override
      public void success(final Response result, final Response response) {

      }

      @Override
      public void failure(final RetrofitError error) {

      }
    });
  }

  /**
   * Posts the answer to a transaction, encrypted for the server as one message.
   */
  public void answerAuthenticationRequest(final String transactionId, final String encryptedAnswer, final RequestCallback callback) {
    // Unlike the boolean overload, this one sends no authenticated flag and reports both outcomes
    // to the callback.
    authenticationClient.answerAuthenticationRequest(transactionId, encryptedAnswer, new Callback<Response>() {
      @Override
      public void success(final Response result, final Response response) {
        callback.requestSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        callback.requestError();
      }
    });
  }

  /**
   * Reads the whole body stream into a string; an IOException from reading propagates to the
   * caller.
   */
  private String getStringFromResponse(Response response) throws IOException {
    return StringUtils.readStringFromStream(response.getBody().in());
  }
}
