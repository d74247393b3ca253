/*
 * Runs resource requests as an anonymous client. If the shared token manager already holds a
 * client access token, the request goes straight to performResourceActionImpl. Otherwise a client
 * token is fetched for the requested scopes, and a token handler replays the request once the
 * fetch succeeds. Failed calls are sorted by the base class's handleError. On a first 401, the
 * handler is flagged as a retry and a fresh client token is fetched, so a second 401 ends in
 * resourceCallError instead of another round.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.AuthTokenManager;
import com.mirovel.mobile.sdk.android.library.model.SdkComponents;

import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.converter.Converter;

import unnamed.TokenHeaderBuilder;

/**
 * Convenience wrapper for helpers that want to perform a request to the Server Resource as anonymous user
 *
 @param <T> resource type
 */
public abstract class AnonymousResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {

  public AnonymousResourceHelperAbstract(final MirovelClient mirovelClient) {
    super(mirovelClient);
  }

  @SuppressWarnings({ "SameParameterValue" })
  public AnonymousResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseIsPlainString) {
    super(mirovelClient, responseIsPlainString);
  }

  public AnonymousResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) {
    super(mirovelClient, converter);
  }

  public AnonymousResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseIsPlainString,
                                         final RequestInterceptor requestInterceptor) {
    super(mirovelClient, responseIsPlainString, requestInterceptor);
  }

  @SuppressWarnings("unused")
  public AnonymousResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter, final RequestInterceptor requestInterceptor) {
    super(mirovelClient, converter, requestInterceptor);
  }

  /**
   * Builds the header text from the client access token in the shared token manager, not from the
   * user token that ResourceHelperAbstract uses. The token is read on each call, so it reflects
   * whatever token the manager holds at that moment.
   */
  protected String getAnonymousAuthenticationHeader() {
    final AuthTokenManager tokenManager = SdkComponents.getTokenManager();
    return new TokenHeaderBuilder().setSuffix(tokenManager.getClientAccessToken()).buildSuffix();
  }

  @Override
  void handleUnauthorized(final RetrofitError retrofitError, final MirovelResourceHandler<T> resourceHandler, final String[] scopes,
                          final String[] params) {
    // Only reached for a 401 on a first attempt. A new client token is fetched for the same
    // scopes, and the token handler then replays the request, marked as a retry.
    resourceHandler.setRetry(true);
    final AuthTokenManager tokenManager = SdkComponents.getTokenManager();
    tokenManager.fetchClientToken(scopes, getTokenHandler(resourceHandler, scopes, params));
  }

  @Override
  void handleBadRequest(final MirovelResourceHandler<T> resourceHandler) {
    resourceHandler.getInvalidGrantType();
  }

  /**
   * Each call makes a new handler with its own retried flag. A not-authenticated answer therefore
   * triggers at most one further client-token fetch per handler. On success, the captured scopes
   * and params are replayed through performResourceActionImpl.
   */
  protected RequestHandler getTokenHandler(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String[] params) {
    return new ResourceRequestHandler<MirovelResourceHandler<T>>(resourceHandler) {
      private boolean retried;

      @Override
      public void requestSuccess() {
        performResourceActionImpl(resourceHandler, scopes, params);
      }

      @Override
      public void requestErrorNotAuthenticated() {
        super.requestErrorNotAuthenticated();
        final AuthTokenManager tokenManager = SdkComponents.getTokenManager();
        // Asks for a client token again with this same handler, once.
        if (!retried) {
          retried = true;
          // Passing this same handler keeps the retried flag set, so a second failed fetch does
          // not start a third one.
          tokenManager.fetchClientToken(scopes, this);
        }
      }
    };
  }

  @Override
  public void performResourceAction(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... params) {
    final AuthTokenManager tokenManager = SdkComponents.getTokenManager();

    // With a cached client token the request runs at once. A 401 then goes through
    // handleUnauthorized, which fetches a new token a single time.
    if (tokenManager.hasClientAccessToken()) {
      performResourceActionImpl(resourceHandler, scopes, params);
    }
    else {
      tokenManager.fetchClientToken(scopes, getTokenHandler(resourceHandler, scopes, params));
    }
  }
}
