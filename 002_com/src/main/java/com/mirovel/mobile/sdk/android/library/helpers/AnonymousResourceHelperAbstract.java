/*
 * Runs resource calls that authenticate with the client access token held in OAuthModel rather
 * than a user token. performResourceAction calls the subclass's performResourceActionImpl directly
 * when that token exists. Otherwise it asks OAuthService to authorize the client, with a token
 * handler that makes the call once a token arrives. The handler's retry flag is shared by
 * handleUnauthorized and the token handler, so client authorization is requested again at most
 * once per handler before getUnauthorizedClient is reported.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.ErrorTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.handlers.TokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthService;
import com.mirovel.mobile.sdk.android.library.internal.utils.AuthenticationHeaderBuilder;

import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.converter.Converter;

public abstract class AnonymousResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {

  public AnonymousResourceHelperAbstract(final MirovelClient mirovelClient) {
    super(mirovelClient);
  }

  public AnonymousResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseAsString) {
    super(mirovelClient, responseAsString);
  }

  public AnonymousResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseAsString,
                                         final RequestInterceptor requestInterceptor) {
    super(mirovelClient, responseAsString, requestInterceptor);
  }

  public AnonymousResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) {
    super(mirovelClient, converter);
  }

  public AnonymousResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter,
                                         final RequestInterceptor interceptor) {
    super(mirovelClient, converter, interceptor);
  }

  /**
   * Builds the resource Authorization header from the client access token as it is at call time,
   * so a token obtained later through authorizeClient is used by the next header.
   */
  protected String getAnonymousAuthenticationHeader() {
    return new AuthenticationHeaderBuilder().withAccessToken(OAuthModel.getInstance().getClientAccessToken()).buildForResource();
  }

  @Override
  void handleUnauthorized(final RetrofitError retrofitError, final MirovelResourceHandler<T> resourceHandler, final String[] scopes,
                          final String[] permutations) {
    // Setting the retry flag before re-authorizing means a second 401 for this handler is routed
    // by handleError to resourceCallError instead of starting another authorization.
    if(!resourceHandler.isRetry()) {
      resourceHandler.setRetry(true);
      OAuthService.getInstance().authorizeClient(scopes, getTokenHandler(resourceHandler, scopes, permutations));
    }
    else resourceHandler.getUnauthorizedClient();
  }

  @Override
  void handleBadRequest(final MirovelResourceHandler<T> resourceHandler) {
    // A 400 on a client-token call is reported as an invalid grant type rather than as a generic
    // bad request.
    resourceHandler.getInvalidGrantType();
  }

  protected TokenRequestHandler getTokenHandler(final MirovelResourceHandler<T> resourceHandler, final String[] scopes,
                                                final String[] permutations) {
    // The returned handler closes over the same scopes and permutations, so a successful token
    // request replays exactly the original call.
    return new ErrorTokenRequestHandler<MirovelResourceHandler<T>>(resourceHandler) {

      @Override
      public void requestSuccess() {
        performResourceActionImpl(resourceHandler, scopes, permutations);
      }

      @Override
      public void requestErrorNotAuthenticated() {
        // When a token request fails as not authenticated, it is retried once with this same
        // handler; a second failure, or one after handleUnauthorized already set the flag, ends in
        // getUnauthorizedClient.
        if(!resourceHandler.isRetry()) {
          resourceHandler.setRetry(true);
          OAuthService.getInstance().authorizeClient(scopes, this);
        }
        else resourceHandler.getUnauthorizedClient();
      }
    };
  }

  @Override
  public void performResourceAction(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... permutations) {
    if(OAuthModel.getInstance().hasClientAccessToken()) performResourceActionImpl(resourceHandler, scopes, permutations);
    else OAuthService.getInstance().authorizeClient(scopes, getTokenHandler(resourceHandler, scopes, permutations));
  }
}
